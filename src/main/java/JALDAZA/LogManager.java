/*
 * Appends timestamped text lines to one named log file: on external storage when it is mounted
 * with at least 5 MiB free, otherwise in the app's files directory when internal storage has at
 * least 1 MiB free. init must run first, because it stores the Context and file name in static
 * fields and sets the two flags that writeLog reads to pick a target. External lines go through a
 * FileWriter; internal lines go through write, which relies on isExist and create.
 */
package JALDAZA;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class LogManager {
	
	private static final String LOG_TAG = "WriteLog";
	/**
	 * 5 × 1,048,576 = 5,242,880 bytes, used both as the minimum free external space and as the
	 * size past which the external log is deleted.
	 */
	private static final int MAX_FILE_LENGTH = 5*1048576;  //5Mb
    /**
     * Static state filled by init; before init the flags are false and context is null, so
     * writeLog writes nothing yet returns true, while write throws NullPointerException.
     */
    private static String pathOfSDCard;
    private static long LocalSpace;
    private static String LocalFilePath;
    private static boolean LocalCanWrite;
    private static boolean sdCardCanWrite;
    private static Context context;
 
    /**
     * Joined onto the chosen directory and also passed to openFileOutput, which resolves it inside
     * the files directory, so both internal paths name the same file.
     */
    public static String FILE_NAME;
 
    /**
     * Hidden the constructor
     */
    private LogManager(){
 
    }
 
    /**
     * 获取手机内部剩余存储空间
     * @return 
     */
    public static long getAvailableInternalMemorySize() {  
        File path = Environment.getDataDirectory();  
        Log.d(LOG_TAG, "path="+path.getPath());
        StatFs stat = new StatFs(path.getPath());  
        long blockSize = stat.getBlockSize();  
        long availableBlocks = stat.getAvailableBlocks();  
        // For example 300 free blocks of 4096 bytes give 1,228,800 bytes, which passes init's 1
        // MiB check.
        return availableBlocks * blockSize;  
    } 
    
    /**
     * 初始化LogManager，需要调用此方法，传入Context和文件名字。
     * 不进行初始化无法写日志
     * @param mContext
     * @param file_name
     */
    public static void init(Context mContext,String file_name){
    	context = mContext;
    	FILE_NAME = file_name;
        // Exactly one flag is set here and the checks below can only clear it, so at most one
        // target is ever active.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){  //判断SDCard是否已挂载
        	sdCardCanWrite = true;
        	LocalCanWrite = false;
        	Log.d(LOG_TAG, "SD卡已挂在，并且可以读写");
        }else{
        	sdCardCanWrite = false;  //SDCard不可读写
        	LocalCanWrite = true;
        	Log.d(LOG_TAG, "SD卡不存在");
        }
         
        if(sdCardCanWrite){  //如果SDCard可用
                pathOfSDCard = Environment.getExternalStorageDirectory().getAbsolutePath();  //获得SDCard的路径
                Log.d(LOG_TAG, "SD卡路径为："+ pathOfSDCard);
        }
         
        if(sdCardCanWrite){  //如果SDCard可用
                StatFs stat = new StatFs(pathOfSDCard); //构造StatFs对象stat
                long blockSize = stat.getBlockSize();   //获得每个Block的大小
                long availableBlocks = stat.getAvailableBlocks();  //获得可用block的个数
                // For example 1000 blocks of 4096 bytes are 4,096,000 bytes, under 5,242,880, so
                // external logging stops; LocalCanWrite stays false, so internal storage is not
                // used instead.
                if(blockSize * availableBlocks < MAX_FILE_LENGTH) sdCardCanWrite = false;  //如果SDCard容量小于MAX_FILE_LENGTH，不能写日志了
                Log.d(LOG_TAG, "SD卡剩余容量（byte）："+blockSize * availableBlocks);
                if(sdCardCanWrite == false) Log.d(LOG_TAG, "SD卡剩余容量过小，停止写日志。");
        }else{
        	LocalSpace = getAvailableInternalMemorySize();
        	Log.d(LOG_TAG, "手机内存剩余容量为："+LocalSpace);
        	LocalFilePath = context.getFilesDir().getAbsolutePath();
        	Log.d(LOG_TAG, "手机内存日志文件路径："+LocalFilePath);
        	// 1,048,576 bytes is also the size past which writeLog deletes the internal log.
        	if(LocalSpace < 1*1048576){
        		Log.d(LOG_TAG, "手机内存剩余容量过小，停止写日志。");
        		LocalCanWrite = false;
        	}
        }
	}
    
    /**
     * 写日志
     * @param type
     * @param message
     * @return
     */
	public static boolean writeLog(String type, String message){
		boolean b = false;
		 
        // Anything but the five single-letter levels, or an empty message, returns false without
        // touching storage; a null type or message throws NullPointerException.
        if(!(type.equals("V") || type.equals("D") || type.equals("I") || type.equals("W") || type.equals("E"))) return b;  //检验类型是否正确
        if(message.length() == 0) return b;  //检验内容是否有效
 
        if(sdCardCanWrite){
                b = true;
                //目标文件
                File file = new File(pathOfSDCard + File.separator + FILE_NAME);
                if(file.exists()){  //如果文件已经存在
                        try {
                            // The size check runs before appending, so the file can exceed the cap
                            // by one line; the next call deletes it and the append starts a fresh
                            // file.
                            if(file.length() > MAX_FILE_LENGTH) file.delete(); //如果文件长度大于MAX_FILE_LENGTH，删除文件
                        } catch (Exception e) {
                                e.printStackTrace();
                                b = false;
                        }
                }
                // Append mode creates the file when missing or just deleted, and
                // try-with-resources closes it even when write throws.
                try (FileWriter fw = new FileWriter(pathOfSDCard + File.separator + FILE_NAME, true)) {  //第二个参数为追加
                        Calendar cal = Calendar.getInstance();
                        Date date = cal.getTime();
                        // The message follows the GMT date string with no separator between them.
                        String strLine = String.format("%s--%s%s\n", type, date.toGMTString(), message);
                        fw.write(strLine);
                    } catch (IOException e) {
                        e.printStackTrace();
                        b = false;
                }
        } else if (LocalCanWrite) {
        	b = true;
        	File file = new File(LocalFilePath + File.separator + FILE_NAME);
        	if(file.exists()){  
                try {
                    if(file.length() > 1*1048576) file.delete(); 
                } catch (Exception e) {
                        e.printStackTrace();
                        b = false;
                }
        	}
        	if(!file.exists()){
        		create();
        	}
        	Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            String strLine = String.format("%s--%s%s\n", type, date.toGMTString(), message);
        	// strLine already ends in "\n" and write appends another, so internal entries are
        	// followed by a blank line. A failed create or write makes the result false.
        	b = write(strLine);
        } else {
        	// With neither target usable, the call still reports true.
        	b = true;
        }
		return b;
	}

	
	private static boolean isExist(){
		boolean b = false;
		// The loop runs to the end even after a match.
		String [] Alllist = context.fileList();  //列出所有内嵌卡文件包括日志文件
		for(int i=0; i<Alllist.length; i++){
			if(Alllist[i].equals(FILE_NAME)){
				b = true;
			}
		}
		return b;

	}
	
	private static boolean create(){
		boolean b = false;
		// True only when the file was absent and could be opened, which is why write calls create
		// only after isExist fails.
		if(!isExist()){  //如果文件不存在
			FileOutputStream outStream = null;
			try {
				outStream = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			if(outStream != null){
				b = true;
				try {
					outStream.close();
				} catch (IOException e) {
				    e.printStackTrace();
				}
			}
		}
		return b;
	}

	public static boolean write(String content){
		// A missing file is made first; false when that fails.
		boolean b = isExist() || create();
		if(b){  //如果文件存在
			FileOutputStream outStream = null;
			try {
				// If opening fails the stream stays null, so the write and close are skipped and
				// false is returned.
				outStream = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				b = false;
			}
			byte[] buf = (content+"\n").getBytes();
			if(outStream != null){
				try {
					outStream.write(buf);
				} catch (IOException e) {
					e.printStackTrace();
					b = false;
				}
				// Close runs even after a failed write, and a close failure alone also makes the
				// result false.
				try {
					outStream.close();
				} catch (Exception e) {
					e.printStackTrace();
					b = false;
				}
			}
		}
		return b;
	}
	
}
