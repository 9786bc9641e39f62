/*
 * Appends raw byte records to one named file, on external storage when it is mounted with at least
 * 5 MiB free, otherwise in the app's files directory when internal storage has at least 1 MiB
 * free. init must be called first to store the Context and file name and set the static flags that
 * writeLog reads to pick a path. writeLog opens its own append stream on that path, while write,
 * with isExist and create, appends text lines to the private file through openFileOutput.
 */
package JALDAZA;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordData {
	private static final String LOG_TAG = "WriteLog";
	/**
	 * 5,242,880 bytes: the minimum free external space in init, and the size past which writeLog
	 * deletes the file on either storage.
	 */
	private static final int MAX_FILE_LENGTH = 5 * 1048576;  //5Mb
    /**
     * These statics are separate from LogManager's, so this class needs its own init call.
     */
    private static String pathOfSDCard;
    private static long LocalSpace;
    private static String LocalFilePath;
    private static boolean LocalCanWrite;
    private static boolean sdCardCanWrite;
    private static Context context;

    public static String FILE_NAME;
 
    /**
     * Hidden the constructor
     */
    private RecordData(){
 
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
        // The product is compared with 1,048,576 in init.
        return availableBlocks * blockSize;  
    } 
    
	/**
     * 初始化RecordData，需要调用此方法，传入Context和文件名字。
     * 不进行初始化无法写日志
     * @param mContext
     * @param file_name
     */
    public static void init(Context mContext, String file_name){
		context = mContext;
		FILE_NAME = file_name;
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
                // For example 2000 free blocks of 4096 bytes give 8,192,000 bytes, at least
                // 5,242,880, so external writing stays on.
                if(blockSize * availableBlocks < MAX_FILE_LENGTH) sdCardCanWrite = false;  //如果SDCard容量小于MAX_FILE_LENGTH，不能写日志了
                Log.d(LOG_TAG, "SD卡剩余容量（byte）："+blockSize * availableBlocks);
                if(sdCardCanWrite == false) Log.d(LOG_TAG, "SD卡剩余容量过小，停止写日志。");
        }else{
        	LocalSpace = getAvailableInternalMemorySize();
        	Log.d(LOG_TAG, "手机内存剩余容量为："+LocalSpace);
        	LocalFilePath = context.getFilesDir().getAbsolutePath();
        	Log.d(LOG_TAG, "手机内存日志文件路径："+LocalFilePath);
        	if(LocalSpace < 1*1048576){
        		Log.d(LOG_TAG, "手机内存剩余容量过小，停止写日志。");
        		LocalCanWrite = false;
        	}
        }
	}
    
    /**
     * 写日志
     * @param type
     * @param bytes
     * @return
     */
	public static boolean writeLog(String type, byte[] bytes){		
		boolean b = false;	 
        // The type is only checked, never written: the bytes reach the file as given, with no
        // timestamp or line break. A null type or array throws NullPointerException.
        if(!(type.equals("V") || type.equals("D") || type.equals("I") || type.equals("W") || type.equals("E"))) return b;  //检验类型是否正确
        if(bytes.length == 0) return b;  //检验内容是否有效

		File file = null;
		FileOutputStream fw = null;

		// With neither target enabled the call returns false and writes nothing.
		if (sdCardCanWrite) {
			//目标文件
			file = new File(pathOfSDCard + File.separator + FILE_NAME);
		} else if (LocalCanWrite) {
			file = new File(LocalFilePath + File.separator + FILE_NAME);
		} else return b;

		if(file.exists()){  //如果文件已经存在
	        try {
	            // b becomes true only after the size check succeeds; if that check throws, the
	            // bytes are still appended but the result stays false.
	            if(file.length() > MAX_FILE_LENGTH) file.delete(); //如果文件长度大于MAX_FILE_LENGTH，删除文件
	            b = true;
	        } catch (Exception e) {
	                e.printStackTrace();
	        }
	    } else b = true;

		try {
			// Append mode creates a missing file, so writeLog needs neither isExist nor create.
			if (sdCardCanWrite) {
				//第二个参数为追加
				fw = new FileOutputStream(pathOfSDCard + File.separator + FILE_NAME, true);
			} else {
				//第二个参数为追加
				fw = new FileOutputStream(LocalFilePath + File.separator + FILE_NAME, true);  
			}

			fw.write(bytes);
		    fw.close();
		} catch (IOException e) {
		    	e.printStackTrace();
		    	b = false;
		    	// A failed write leaves the stream open; it is closed here.
		    	try {
		    		if (fw != null) fw.close();
		    	} catch (IOException ignored) {
		    	}
		}

		return b;
	}

	private static boolean isExist(){
		boolean b = false;
		String[] Alllist = context.fileList();  //列出所有内嵌卡文件包括日志文件
		for(int i=0; i<Alllist.length; i++){
			if(Alllist[i].equals(FILE_NAME)){
				b = true;
			}
		}
		return b;

	}
	
	private static boolean create(){
		boolean b = false;
		// True only when the file was absent and could be opened, so write calls this only after
		// isExist finds no file.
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
				// If opening fails the stream stays null, so writing and closing are skipped and
				// false is returned; a failed write or close also gives false.
				outStream = context.openFileOutput(FILE_NAME, Context.MODE_APPEND);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				b = false;
			}
			byte[] buf = (content + "\n").getBytes();
			if(outStream != null){
				try {
					outStream.write(buf);
				} catch (IOException e) {
					e.printStackTrace();
					b = false;
				}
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
