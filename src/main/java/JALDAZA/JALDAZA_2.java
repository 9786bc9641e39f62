package JALDAZA;

import POSAPI.POSInterfaceAPI;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Facade over POSCommand: each public method logs entry and exit, forwards to one or more
 * pos_command calls and returns POS_SUCCESS or an error code. Multi-step sequences run under
 * m_Lock so their commands go out back to back. Single-command methods do not take the lock.
 */
public class JALDAZA_2 {
//Feeding and cutting control
public static final int CutFullImmdediately = 0;//Full knife to cut paper
public static final int CutPartImmdediately = 1;//Cut paper by knife
public static final int CutPartAfterFeed = 0x42;//Feed and cut part of the paper

//paperType
public static final int PaperTypeCoutinuous = 0x00;//Continuous paper
public static final int PaperTypeMarked = 0x01;//Black transmission wrinkle paper
public static final int PaperTypeWhiteMarked = 0x02;//White transmission wrinkle paper

//1D barcode type
public static final int BarcodeUPC_A = 0x41;//UPC-A：11~12 times,0 is range from 48~57,67~72
public static final int BarcodeUPC_E = 0x42;//UPC-E：11~12 times,0 is range from 48~57,67~72
public static final int BarcodeJAN13orEAN13 = 0x43;//JAN13（EAN13）：12~13 times,48~57
public static final int BarcodeJAN8orEAN8 = 0x44;//JAN8（EAN8）：7~8 times,48~57
public static final int BarcodeCODE39 = 0x45;//CODE39：There is a space before
public static final int BarcodeITF = 0x46;//ITF：The content length must be a multiple of 2
public static final int BarcodeCODABAR = 0x47;//CODABAR（NW-7）：no requirement
public static final int BarcodeCODE93 = 0x48;//CODE93：no requirement
public static final int BarcodeCODE128 = 0x49;//CODE128：no requirement

//值NO_RECODE_LOG 不记录、值RECORD_LOG:记录
public static final int RECORD_LOG = 1;
/**
 * Only RECORD_LOG (1) turns logging on; every other value is treated as "do not record".
 */
public static final int NO_RECODE_LOG = 0;

//Character encoding
public static final int CharacterSetUSA = 0x00;
public static final int CharacterSetFrance = 0x01;
public static final int CharacterSetGermany = 0x02;
public static final int CharacterSetUK = 0x03;
public static final int CharacterSetDenmark_I = 0x04;
public static final int CharacterSetSweden = 0x05;
public static final int CharacterSetItaly = 0x06;
public static final int CharacterSetSpain_I = 0x07;
public static final int CharacterSetJapan = 0x08;
public static final int CharacterSetNorway = 0x09;
public static final int CharacterSetDenmark_II = 0x0A;
public static final int CharacterSetSpain_II = 0x0B;
public static final int CharacterSetLatin_America = 0x0C;
public static final int CharacterSetKorea = 0x0D;


//return value
public static final int POS_SUCCESS = 1000;
public static final int ERR_PROCESSING = 1001;
/**
 * Evaluates to 1002.
 */
public static final int ERR_PARAM = POS_SUCCESS + 2;//参数错误

//Printing mode
public static final int PRINT_MODE_STANDARD = 0;//Standard mode
public static final int PRINT_MODE_PAGE = 1;//Page mode

//rotate
public static final int RotatePrintNormal = 0;//Rotate 0 degrees
public static final int RotatePrintR90 = 1;//Rotate 90 degrees, left right middle, right left middle
/**
 * Declared after R90, but the value is 3, not 2; 180 degrees is 2.
 */
public static final int RotatePrintL90 = 3;//Rotate 270 degrees up down middle, down top middle
public static final int RotatePrint180 = 2;//Rotate 180 degrees

//Text alignment method
public static final int TextAlignmentLeft = 0x00;
public static final int TextAlignmentCenter = 0x01;
public static final int TextAlignmentRight = 0x02;


//font type
public static final int FontTypeStandardASCII = 0;//Standard ASCII character printing
public static final int FontTypeCompressedASCII = 1;//Compressed ASCII character printing
public static final int FontTypeUserDefined = 2;//user-defined
public static final int FontTypeChinese = 3;//Chinese print

//font style
public static final int FontStyleNormal = 0x0000;
/**
 * Style flags are bit positions combined with OR. textSelectFont splits them into a high and a low
 * byte, so the values must stay at these bits.
 */
public static final int FontStyleBold = 0x0008;
public static final int FontStyleUnderlineOneDotThick = 0x0080;
public static final int FontStyleUnderlineTwoDotThick = 0x0100;
public static final int FontStyleUpsideDown = 0x0200;
public static final int FontStyleReverse = 0x0400;
public static final int FontStyleSmooth = 0x0800;

//port mark
public static final int FIRSTPORT = 1;
public static final int SECONDPORT = 2;

//timeout
public static final int WRITETIMEOUT = 90000;

/**
 * Null when the no-argument constructor is used. Every printer command method then throws
 * NullPointerException, and only the log setup methods work.
 */
public POSCommand pos_command;//Agent class encapsulates open port, close port, sending thread and receiving thread

	/**
	 * input POSInterfaceAPI
	 * @param api
	 */
	public JALDAZA_2(POSInterfaceAPI api){
		pos_command=new POSCommand(api);
	}

/**
 * Save data file
 * @param context
 * @param bRecord,RECORD_LOG:RECORD;NO_RECODE_LOG:NO_RECODE_LOG
 * @param pszFilePath
 * @return
 */
	public int recordCommunicationData(Context context, int bRecord, String pszFilePath){
		// Any value other than 1 leaves recording off, and the method still reports POS_SUCCESS.
		if(bRecord == RECORD_LOG){
			RecordData.init(context, pszFilePath);
		}
		return POS_SUCCESS;
	}
	/**
	 * Builds an instance without a printer connection; only recordCommunicationData and LogTrace
	 * are usable on it.
	 */
	public JALDAZA_2(){}

	public int LogTrace(Context context, int bLogTrace, String pszFilePath){
		// Same rule as recordCommunicationData: only 1 enables tracing, and the result is always
		// POS_SUCCESS.
		if(bLogTrace==RECORD_LOG){
			LogManager.init(context, pszFilePath);
		}
		return POS_SUCCESS;
	}

/**
 * error code
 */
private int  error_code=0;
	/********************System instructions begin*****************************************************************/


/**
 * Hardware resets the printer upon receiving commands,
 * all settings except user-defined print format settings (RAM) are restored to their state when the power was turned on.
 * @return
 */
	public int systemReset(){
		LogManager.writeLog("D", "systemReset --enter");
		// Reset and the follow-up close-query command are sent as one locked pair, so no other
		// locked sequence can land between them.
		m_Lock.lock();
		error_code=pos_command._systemReset();
		// Overwrites the reset result, so the returned code reflects only this second command.
		error_code=pos_command._systemCloseQueryReturn();
		m_Lock.unlock();
		LogManager.writeLog("D", "systemReset --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Switch printer printing mode
	 * @param pageMode，	PRINT_MODE_STANDARD:0 	standard mode
	 *                  	PRINT_MODE_PAGE:1   	page mode
	 * @return
	 */
	public int systemSelectPrintMode(int pageMode){
		LogManager.writeLog("D", "systemSelectPrintMode --enter,parameter:"+pageMode);
	    error_code= pos_command._systemSelectPrintMode(pageMode);
		LogManager.writeLog("D", "systemSelectPrintMode --out,error_code="+error_code);
	    return error_code;
	}

	/**
	 * Switch printer paper type
	 * @param paperType  	PaperTypeCoutinuous:0x00	continuous paper
	 * 						PaperTypeMarked:0x01		Black transmission wrinkle paper
	 *                  	PaperTypeWhiteMarked:0x02   White transmission wrinkle paper
	 * @return
	 */
	public int systemSelectPaperType(int paperType){
		LogManager.writeLog("D", "systemSelectPaperType --enter,parameter:"+paperType);
		error_code=pos_command._systemSelectPaperType(paperType);
		LogManager.writeLog("D", "systemSelectPaperType --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Set the unit of horizontal and vertical motion
	 * @param MotionHorizontal 	Default:203      	Integer(1/203 inch)
	 * @param MotionVertical	Default：360        Integer(1/360 inch)
	 * @return
	 */
	public int  systemSetMotionUnit(int MotionHorizontal,int MotionVertical){
		LogManager.writeLog("D", "systemSetMotionUni --enter,parameter:"+MotionHorizontal+"--"+MotionVertical);
		error_code=pos_command._systemSetMotionUnit(MotionHorizontal, MotionVertical);
		LogManager.writeLog("D", "systemSetMotionUni --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * query printer status, synchronous
	 * @param byteStatus
	 * byteStatus[0] ……Printer status
	 *      high：every byte   0   fixed
	 *          0   fixed
	 *          0   paperEnd
	 *          0   0   fixed
	 *          0   0   fixed
	 *          0   0   fixed
	 *          0   1   0 Online status, 1 offline status
	 *      low：
	 * byteStatus[1] …… Tilt sensor status       0 fixed
	 * @param retLen   number of status bytes to read
	 * @param nType   query status type, 1 to 4
	 * @return
	 */
	public int  systemQueryStatus(byte[] byteStatus, int retLen, int nType){
		LogManager.writeLog("D", "systemQueryStatus --enter");
		error_code=pos_command._systemQueryStatus(byteStatus, retLen, nType);
		LogManager.writeLog("D", "systemQueryStatus --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Paper feeding line number
	 * @param lineCount  Default：1
	 * @return
	 */
	public int systemFeedLine(int lineCount){
		LogManager.writeLog("D", "systemFeedLine --enter,parameter:"+lineCount);
		// Accepts 1 to 255 lines. 0, negative and larger counts return ERR_PARAM before anything
		// is sent.
		if(!(lineCount > 0 && lineCount <= 255)){
			return ERR_PARAM;
		}
		m_Lock.lock();
		// One feed command per line, for example 3 lines gives 3 commands. Only the last command's
		// result survives in error_code.
		for(int i=0;i<lineCount;i++){
			error_code=pos_command._systemFeedLine();
		}
		m_Lock.unlock();
		LogManager.writeLog("D", "systemFeedLine --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * cut paper
	 * @param cutMode,      CutFullImmdediately:0, CutPartImmdediately:1, CutPartAfterFeed:0x42
	 * @param UnCutDot    Default：30
	 * @return
	 */
	public int systemCutPaper(int cutMode,int UnCutDot){
		LogManager.writeLog("D", "systemCutPaper --enter,parameter:"+cutMode+"--"+UnCutDot);
		error_code=pos_command._systemCutPaper(cutMode, UnCutDot);
		LogManager.writeLog("D", "systemCutPaper --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * download files
	 * @param srcFilePath        	full path of local file
	 * @param NoReplaceFlag   	Flag for whether there is an identical file, 0 allows replacement, 1 does not replace
	 * @return
	 */
	public int systemDownloadFile(String srcFilePath,int NoReplaceFlag){
		LogManager.writeLog("D", "systemDownloadFile --enter");
		error_code=pos_command._systemDownloadFile(srcFilePath, WRITETIMEOUT);
		LogManager.writeLog("D", "systemDownloadFile --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Open the cash drawer
	 * @param pin      	0 or 1
	 * @param onTime     	Length of pulse (g TUnit = 100ms)
	 * @param offTime    	Off time (g TUnit = 200ms)
	 * @return
	 */
	public int cashdrawerOpen(int pin,int onTime,int offTime){
		LogManager.writeLog("D", "cashdrawerOpen --enter,parameter:"+pin+"--"+onTime+"--"+offTime);
		error_code=pos_command._cashdrawerOpen(pin, onTime, offTime);
		LogManager.writeLog("D", "cashdrawerOpen --out,error_code="+error_code);
		return error_code;
	}
 /********************System instruction end　*****************************************************************/

	/********************Text instruction Begin*****************************************************************/
	/**
	 * Select character set and code page
	 * @param charSet    default：CharacterSetUSA
	 *                   Code page range:
	 *                   	CharacterSetUSA:0x00
	 *                   	CharacterSetFrance:0x01
	 *                   	CharacterSetGermany:0x02
	 *                   	CharacterSetUK:0x03
	 *                   	CharacterSetDenmark_I:0x04
	 *                   	CharacterSetSweden:0x05
	 *                   	CharacterSetItaly:0x06
	 *                   	CharacterSetSpain_I:0x07
	 *                   	CharacterSetJapan:0x08
	 *                   	CharacterSetNorway:0x09
	 *                   	CharacterSetDenmark_II:0x0A
	 *                   	CharacterSetSpain_II:0x0B
	 *                   	CharacterSetLatin_America:0x0C
	 *                   	CharacterSetKorea:0x0D
	 * @param codePage   default：0
	 *                   Code page Range:
	 *                   	0	    PC437
	 *                   	4	    PC850
	 *                   	5	    PC860
	 *                   	6	    PC863
	 *                   	7	    PC865
	 *                   	16	    PC1252
	 *                   	47	    PC866
	 *                   	48	    PC852
	 *                   	49	    PC858
	 *                   	66	    Hebrew
	 *                   	71	    BCS
	 *                   	255	    katakana
	 * @return
	 */

	public int textSelectCharSetAndCodePage(int charSet,int codePage){
		LogManager.writeLog("D", "textSelectCharSetAndCodePage --enter,parameter:"+charSet+"--"+codePage);
		// Character set and code page are set as one locked pair. If the character set fails, the
		// code page is not sent and its error is returned.
		m_Lock.lock();
			error_code=pos_command._textSelectCharSet(charSet);
			if(error_code!=POS_SUCCESS){
				m_Lock.unlock();
				return error_code;
			}
		error_code=pos_command._textSelectCodePage(codePage);
		m_Lock.unlock();
		LogManager.writeLog("D", "textSelectCharSetAndCodePage --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Setting line spacing
	 * @param iLineHeigh   default：24
	 * @return
	 */
	public int textSetLineHeight(int iLineHeigh){
		LogManager.writeLog("D", "textSetLineHeight --enter,parameter:"+iLineHeigh);
		error_code=pos_command._textSetLineHeight(iLineHeigh);
		LogManager.writeLog("D", "textSetLineHeight --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * set character spacing
	 * @param AxisDirction
	 * @param nLeftSpace         default：0
	 * @param nRightSpace      default：0
	 * @return
	 */
	public int textSetCharacterSpace(int AxisDirction,int nLeftSpace,int nRightSpace){
		LogManager.writeLog("D", "textSetCharacterSpace --enter,parameter:"+AxisDirction+"--"+nLeftSpace+"--"+nRightSpace);
		error_code=pos_command._textSetCharacterSpace(nLeftSpace, nRightSpace, AxisDirction);
		LogManager.writeLog("D", "textSetCharacterSpace --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Set print mode (in standard mode)
	 * @param iAlignmentType         TextAlignmentLeft:0x00   Set print type to left-alignment
							         TextAlignmentCenter:0x01 Set print type to center-alignment
							         TextAlignmentRight:0x02  Set print type to right-alignment
	 * @return
	 */
	public int textStandardModeAlignment(int iAlignmentType){
		LogManager.writeLog("D", "textStandardModeAlignment --enter,parameter:"+iAlignmentType);
		error_code=pos_command._textStandardModeAlignment(iAlignmentType);
		LogManager.writeLog("D", "textStandardModeAlignment --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Set color printing (only available for two-color printers)
	 * @param nColorSelect          0:Select black emphasis printing, 1: Select red emphasis print, 2: Select color printing, others: black emphasis printing
	 * @return
	 */
	public int textSetColorPrint(int nColorSelect){
		LogManager.writeLog("D", "textSetPrintColor --enter,parameter:"+nColorSelect);
		error_code=pos_command._textSetColorPrint(nColorSelect);
		LogManager.writeLog("D", "textSetPrintColor --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * print text
	 * @param pData
	 * @param nLength
	 * @return
	 */
	public int textPrint(byte[] pData, int nLength){
		LogManager.writeLog("D", "textPrint --enter");
		// A null buffer or negative length returns ERR_PROCESSING, not ERR_PARAM. A length of 0 is
		// accepted.
		if(pData == null || nLength < 0)
		{
			return ERR_PROCESSING;
		}
		// Succeeds only when WriteBuffer reports exactly nLength bytes written; a partial write
		// counts as ERR_PROCESSING.
		int iResult=pos_command.WriteBuffer(pData, 0, nLength,WRITETIMEOUT );
		if(iResult==nLength){
			error_code=POS_SUCCESS;
		}else{
			error_code=ERR_PROCESSING;
		}
		LogManager.writeLog("D", "textPrint --out,error_code="+error_code);
		return error_code;
	}


	/**
	 * selected font magnification times
	 * @param nWidthTimes       Character width Magnification times   range from 1 to 6
	 * @param nHeightTimes      Character height Magnification times  range rom 1 to 6
	 * @return
	 */
	public int textSelectFontMagnifyTimes(int  nWidthTimes,int  nHeightTimes){
		LogManager.writeLog("D", "textSelectFontMagnifyTimes --enter,parameter:"+nWidthTimes+"--"+nHeightTimes);
		error_code=pos_command._textSelectFontMagnifyTimes(nWidthTimes, nHeightTimes);
		LogManager.writeLog("D", "textSelectFontMagnifyTimes --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Setting standard mode the print's orientation
	 * @param iDegrees
	 * 				RotatePrintNormal 0       
	 * 				RotatePrintR90 1   		 
	 * 				RotatePrint180 2 
	 *  			RotatePrintL90 3    
	 * @return
	 */
	public int textStandardModeRotate(int iDegrees){
		LogManager.writeLog("D", "textStandardModeRotate --enter,parameter:"+iDegrees);
		error_code=pos_command._textStandardModeRotate(iDegrees);
		LogManager.writeLog("D", "textStandardModeRotate --out,error_code="+error_code);
		return error_code;
	}

	/**
	 *  Select upside down mode in standard mode
	 * @param bEnable       true to enable, false to disable
	 * @return
	 */
	public int textStandardModeUpsideDown(int bEnable){
		LogManager.writeLog("D", "textStandardModeUpsideDown --enter,parameter:"+bEnable);
		error_code=pos_command._textStandardModeUpsideDown(bEnable);
		LogManager.writeLog("D", "textStandardModeUpsideDown --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * font settings--should be executed in standard mode
	 * @param iFontType          FontTypeStandardASCII:0, FontTypeCompressedASCII:1, FontTypeUserDefined:2, FontTypeChinese:3
	 * @param iFontStyle         bit flags:
	 *                                     bit3   Bold
	 *                                     bit7   Underline one dot thick
	 *                                     bit8   Underline two dots thick
	 *                                     bit9   Upside down
	 *                                     bit10  Reverse
	 *                                     bit11  Strong smooth
	 *
	 *						                FontStyleNormal:       0x0000
	 *						                FontStyleBold: 		   0x0008
	 *						                FontStyleUnderlineOneDotThick:   0x0080
	 *						                FontStyleUnderlineTwoDotThick:  0x0100
	 *						                FontStyleUpsideDown:  0x0200
							                FontStyleReverse:  0x0400
							                FontStyleSmooth: 0x0800
	 * @return
	 */
	public int textSelectFont(int iFontType, int iFontStyle){
		// Style is split into two bytes. Example: FontStyleBold|FontStyleReverse = 0x0408 gives
		// high = 4 and low = 8. That turns on reverse ((4>>2)&1 = 1) and bold ((8>>3)&1 = 1), and
		// leaves everything else off.
		int high = iFontStyle/256;
		int low = iFontStyle%256;
		LogManager.writeLog("D", "textSelectFont --enter,parameter:"+iFontType+"--"+iFontStyle);
		// Font type and all five style commands are sent under one lock. The first failure stops
		// the sequence, and the settings already sent stay applied on the printer.
		m_Lock.lock();
		error_code=pos_command._textSelectFontType(iFontType);
			if(error_code!=POS_SUCCESS){
				LogManager.writeLog("D", "textSelectFont --out,_textSelectFontType::error_code="+error_code);
				m_Lock.unlock();
				return error_code;
			}
		// Bit 10 of the style, FontStyleReverse.
		error_code=pos_command._textStyleReverse((high >> 2)&0x01);//Inverse
			if(error_code!=POS_SUCCESS){
				LogManager.writeLog("D", "textSelectFont --out,_textStyleReverse::error_code="+error_code);
				m_Lock.unlock();
				return error_code;
			}
		// Bit 11, FontStyleSmooth.
		error_code=pos_command._textStyleSmooth((high >> 3)&0x01);//strong smooth
			if(error_code!=POS_SUCCESS){
				LogManager.writeLog("D", "textSelectFont --out,_textStyleSmooth::error_code="+error_code);
				m_Lock.unlock();
				return error_code;
			}
		// Bit 3 of the low byte, FontStyleBold.
		error_code=pos_command._textStyleBold((low >> 3)&0x01);//bold
			if(error_code!=POS_SUCCESS){
				LogManager.writeLog("D", "textSelectFont --out,_textStyleBold::error_code="+error_code);
				m_Lock.unlock();
				return error_code;
			}
		// Bit 9, FontStyleUpsideDown. Setting it here overrides any earlier
		// textStandardModeUpsideDown call.
		error_code=pos_command._textStandardModeUpsideDown((high >> 1)&0x01);//Upside down
			if(error_code!=POS_SUCCESS){
				LogManager.writeLog("D", "textSelectFont --out,_textStandardModeUpsideDown::error_code="+error_code);
				m_Lock.unlock();
				return error_code;
			}
		// Bit 7 selects one-dot underline and takes priority. Bit 8 (two-dot) is used only when
		// bit 7 is clear, so setting both gives one dot.
		if(((low & 0x80) == 0x80)){
			error_code=pos_command._textStyleUnderline(1, iFontType);//One dot underline
		}else if((high & 0x01) == 0x01){
			error_code=pos_command._textStyleUnderline(2, iFontType);//Two dots underline
		}else{
			error_code=pos_command._textStyleUnderline(0, iFontType);//No underline
		}
		m_Lock.unlock();
		LogManager.writeLog("D", "textSelectFont --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Enter and exit color printing mode (only for two-color printer,
	 * used to temporarily set color printing,the next command instructions prevail)
	 * @param iColorType   black：0；Red：1
	 * @return
	 */
	public int textEnterOrQuitColorPrint(int iColorType){
		LogManager.writeLog("D", "textEnterOrQuitColorPrint --enter,parameter:"+iColorType);
		error_code=pos_command._textEnterOrQuitColorPrint(iColorType);
		LogManager.writeLog("D", "textEnterOrQuitColorPrint --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Set/cancel user-defined characters, whether all user-defined characters will be affected
	 * @param iAction  true:Set user-defined characters;
	 * 				   false:cancel  user-defined characters
	 * @return
	 */
	public int textUserDefinedCharacterEnable(int iAction){
		LogManager.writeLog("D", "textUserDefinedCharacterEnable --enter,parameter:"+iAction);
		error_code=pos_command._textUserDefinedCharacterEnable(iAction);
		LogManager.writeLog("D", "textUserDefinedCharacterEnable --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * download user-defined characters
	 * @param iStartAsciiCode		Define the starting position of user-defined characters (should be within the range of 32~126)
	 * @param iCharacterWidth		Define user-defined low characters, ranging up to(48 bytes-iCharacterHeigh)*8
	 * @param iCharacterHeigh		Define the high point of user-defined characters (should be a multiple of 8) and be in the range up to 48
	 * @param nCharacterCount		Number of user-defined characters. Up to 126
	 * @param CharacterBitmap		Bitmap information for user-defined characters
	 * @return
	 */
	public int textUserDefinedCharacterDefine(int iStartAsciiCode,int iCharacterWidth,int iCharacterHeigh,int nCharacterCount,Bitmap[] CharacterBitmap){
		LogManager.writeLog("D", "textUserDefinedCharacterDefine --enter,parameter:"+iStartAsciiCode+"--"+iCharacterWidth+"--"+iCharacterHeigh+"--"+nCharacterCount);
		error_code=pos_command._textUserDefinedCharacterDefine(iCharacterHeigh / 8, iCharacterWidth, iStartAsciiCode, iStartAsciiCode + nCharacterCount - 1, CharacterBitmap);
		LogManager.writeLog("D", "textUserDefinedCharacterDefine --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * cancel user-defined characters
	 * @param iStartAsciiCode  ASCII position value of user-defined character specified for cancellation
	 * @return
	 */
	public int textUserDefinedCharacterCancel(int iStartAsciiCode){
		LogManager.writeLog("D", "textUserDefinedCharacterCancel --enter,parameter:"+iStartAsciiCode);
		error_code=pos_command._textUserDefinedCharacterCancel(iStartAsciiCode);
		LogManager.writeLog("D", "textUserDefinedCharacterCancel --out,error_code="+error_code);
		return error_code;
	}

	/********************Text instruction end*****************************************************************/

	/********************Graphic instruction begin*****************************************************************/


	/**
	 * image print (only in standard mode)
	 * @param bitmap      ...............................not	exceed 255	bytes per line
	 * @param nAlignment		Print type after bitmap conversion　 TextAlignmentLeft:0x00   Set print type to left-alignment
							                                 TextAlignmentCenter:0x01 Set print type to center-alignment
							                                 TextAlignmentRight:0x02  Set print type to right-alignment
	 * @param nMode      					Print mode passed on to the printer command
	 * @param nWidth      					Bitmap width
	 * @return
	 */
	public int imageStandardModePrint(Bitmap bitmap,int nAlignment,int nMode,int nWidth){
		// Width 0 is passed through as-is; otherwise it must lie between 64 and 65535. This check
		// runs before the entry log, so rejected calls leave no log line.
		if(((nWidth < 64) && (nWidth!=0)) || (nWidth > 65535)){
			return ERR_PARAM;
		}
		LogManager.writeLog("D", "imagePrint --enter,parameter:"+nAlignment+"--"+nMode+"--"+nWidth);
		m_Lock.lock();
		// Converts the caller's bitmap for the requested width. A null result means the conversion
		// failed, and nothing has been sent.
		Bitmap bmp=pos_command._imageInitWithUIImage(bitmap, nWidth);
		if(bmp==null){
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		error_code=pos_command._imageDownLoadAndPrint(bmp, nMode, nAlignment);
		// The converted bitmap is used only for this download, so it is recycled before returning;
		// the caller's bitmap is not recycled here.
		bmp.recycle();//Release bmp memory space
		m_Lock.unlock();
		LogManager.writeLog("D", "imagePrint --out,error_code="+error_code);
		return error_code;
	}

	/**
	 *image download to printer RAM
	 *@param iIndex       index
	 *@param bitmap          bitmap
	 *@param nWidth         image width
	 *@return
	 */
	public int imageDownloadToPrinterRAM(int iIndex, Bitmap bitmap, int nWidth){
		LogManager.writeLog("D", "imageDownloadToPrinterRAM --enter,parameter:"+iIndex+"--"+nWidth);
		m_Lock.lock();
		// Unlike imageStandardModePrint, nWidth is not range-checked here and goes straight to the
		// conversion.
		Bitmap bmp=pos_command._imageInitWithUIImage(bitmap, nWidth);
		if(bmp==null){
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		error_code=pos_command._imageDownloadToPrinterRAM(bmp, iIndex);
		bmp.recycle();//Release bmp memory space
		m_Lock.unlock();
		LogManager.writeLog("D", "imageDownloadToPrinterRAM --out,error_code="+error_code);
		return error_code;
	}

	/**
	 *Print the RAM image (only programmed in standard mode) that has already been downloaded
	 *@param iIndex       index
	 *@param nAlignment   Print type after bitmap conversion　   TextAlignmentLeft:0x00   Set print type to left-alignment
              							             TextAlignmentCenter:0x01 Set print type to center-alignment
                                                                     TextAlignmentRight:0x02  Set print type to right-alignment
	 * @return
	 */
	public int imageRAMPrint(int iIndex, int nAlignment){
		LogManager.writeLog("D", "imageRAMPrint --enter,parameter:"+iIndex+"--"+nAlignment);
		error_code=pos_command._imageRAMPrint(iIndex, nAlignment);
		LogManager.writeLog("D", "imageRAMPrint --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * image download to printer FLASH
	 * @param nCount	image quantity
	 * @param bitmap	Name of image array
	 * @param nWidth	image width
	 * @return
	 */
	public int  imageDownloadToPrinterFlash(int nCount,Bitmap[] bitmap,int nWidth){
		// nCount sizes the array, so a negative count throws NegativeArraySizeException. A count
		// larger than bitmap.length throws when the loop reads past the end.
		Bitmap[] bmps=new Bitmap[nCount];//Create a bmps array
		LogManager.writeLog("D", "imageDownloadToPrinterFlash --enter,parameter:"+nCount+"--"+nWidth);
		m_Lock.lock();
		// Every bitmap is converted before any data is sent. One failed conversion aborts the
		// whole download with ERR_PROCESSING.
		for(int i=0;i<nCount;i++){
			bmps[i]=pos_command._imageInitWithUIImage(bitmap[i], nWidth);//Prepare each bitmap for the given width
			if(bmps[i]==null){
				m_Lock.unlock();
				return ERR_PROCESSING;
			}
		}
		// All converted images go out in a single Flash download; they are recycled only after it
		// returns.
		error_code=pos_command._imageDownloadToPrinterFlash(nCount, bmps);
		//Release bmps memory space
		for(int i=0;i<nCount;i++){
			bmps[i].recycle();
		}
		m_Lock.unlock();
		LogManager.writeLog("D", "imageDownloadToPrinterFlash --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * Print the FLASH image (standard mode only)
	 * @param iIndex		index
	 * @param nAlignment		Print type after bitmap conversion　 	TextAlignmentLeft:0x00   Set print type to left-alignment
							                                         TextAlignmentCenter:0x01 Set print type to center-alignment
							                                         TextAlignmentRight:0x02  Set print type to right-alignment
	 * @return
	 */
	public int imageFlashPrint(int iIndex, int nAlignment){
		LogManager.writeLog("D", "imageFlashPrint --enter,parameter:"+iIndex+"--"+nAlignment);
		error_code=pos_command._imageFlashPrint(iIndex,nAlignment);
		LogManager.writeLog("D", "imageFlashPrint --out,error_code="+error_code);
		return error_code;
	}

	/**
	 * get the bitmap of text drawn as a raster image
	 * @param text		Text to draw
	 * @param fontSize		Font size, 1 to 200
	 * @param fontType  	Typeface style, 1 to 5
	 * @return						Bitmap of target image
	 */
	public Bitmap imageCreateRasterBitmap(String text, int fontSize,int fontType){
		LogManager.writeLog("D", "createRasterBitmap --enter,parameter:"+text+"--"+fontSize+"--"+fontType);
		// No printer command is involved here, so the lock is not taken.
		Bitmap bitmap=pos_command._createRasterBitmap(text, fontSize, fontType);
		LogManager.writeLog("D", "createRasterBitmap --out,error_code="+error_code);
		return bitmap;
	}

	/**
	 *Printing of raster images in standard mode
	 * @param bitmap						Bitmap data for printed images
	 * @param nImageWidth			Image width
	 * @return
	 */
	public int  imageStandardModeRasterPrint(Bitmap bitmap, int nImageWidth){
		LogManager.writeLog("D", "imageStandardModeRasterPrint --enter,parameter:"+nImageWidth);
		// Width 0 is passed through; otherwise it must be between 64 and 2040. The upper limit is
		// tighter than the 65535 used by imageStandardModePrint.
		if(((nImageWidth < 64) && (nImageWidth!=0)) || (nImageWidth > 2040)){//Maximum accepted width is 2040
			return ERR_PARAM;
		}
		m_Lock.lock();
		Bitmap bmp=pos_command._imageInitWithUIImage(bitmap, nImageWidth);
		if(bmp==null){
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		error_code=pos_command._imageStandardModeRasterPrint(bmp);
		bmp.recycle();//Release bmp memory space
		m_Lock.unlock();
		LogManager.writeLog("D", "imageStandardModeRasterPrint --out,error_code="+error_code);
		return error_code;
	}


	/********************Graphic instruction end*****************************************************************/
	/********************The Bar code command begin*****************************************************************/
	/**
	 * 1D barcode printing
	 * @param pszData			Constant characters, represented with an ASCII string
	 * @param nBytesOfBuffer	length of data
	 * @param nTypeOfBarcode	
	 * 								BarcodeUPC_A:65	UPC-A：11~12 times,0 is range from 48~57,67~72
	 *                      		BarcodeUPC_E:66	UPC-E：11~12 times,0 is range from 48~57,67~72
						            BarcodeJAN13orEAN13:67	JAN13（EAN13）：12~13 times,48~57
                                                BarcodeJAN8orEAN8:68	JAN8（EAN8）：7~8 times,48~57
						            BarcodeCODE39:69		CODE39：There is a space before
						            BarcodeITF:70			ITF：The content length must be a multiple of 2
						            BarcodeCODABAR:71       CODABAR：no requirement
						            BarcodeCODE93:72        CODE93：no requirement
						            BarcodeCODE128:73       CODE128：no requirement
	 * @param nWidthX  			Default：2 range from 2~6
	 * @param nHeight			Default：98 range from 1~255
	 * @param nHriFontType		Font type of HRI characters, range from 0~1
	 * @param nHriFontPosition	Position of HRI characters	  0: No printing	1: top	   2: bottom	3: top + bottom
	 * @return
	 */
public int  barcodePrint1Dimension(String pszData,int nBytesOfBuffer,int nTypeOfBarcode,int nWidthX,int nHeight,int nHriFontType,int nHriFontPosition)
{
	byte[] pszinfo = null;
	int iRet;
	LogManager.writeLog(D, "_barcodePrint1Dimension---parameter error, nType:"+nTypeOfBarcode+" nWidthX:"+nWidthX+" nHeight:"+nHeight+" nHriFontType:"+nHriFontType+" nBytesOfBuffer:"+nBytesOfBuffer);
	// Checks shared by all 1D types come first. The type must fall between 0x41 and 0x49 (65 to
	// 73), module width 2 to 6, height 1 to 255, HRI font 0 to 1 and HRI position 0 to 3, and the
	// length must be at least 1.
	if( nTypeOfBarcode < BarcodeUPC_A || nTypeOfBarcode > BarcodeCODE128 || nWidthX<2 || nWidthX>6 || nHeight<1 || nHeight>255|| nHriFontType<0 || nHriFontType>1|| nHriFontPosition<0 || nHriFontPosition>3 || nBytesOfBuffer<1){
		Log.e(LOG_TAG, "_barcodePrint1Dimension---parameter error, nType:"+nTypeOfBarcode+" nWidthX:"+nWidthX+" nHeight:"+nHeight+" nHriFontType:"+nHriFontType+" nBytesOfBuffer:"+nBytesOfBuffer);
		LogManager.writeLog(E, "_barcodePrint1Dimension---parameter error, nType:"+nTypeOfBarcode+" nWidthX:"+nWidthX+" nHeight:"+nHeight+" nHriFontType:"+nHriFontType+" nBytesOfBuffer:"+nBytesOfBuffer);
		return ERR_PARAM;
	}
	else if( nTypeOfBarcode == BarcodeUPC_A ){
		// UPC-A takes 11 or 12 bytes.
		if( nBytesOfBuffer < 11 || nBytesOfBuffer > 12 ) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeUPC_E ){
		// UPC-E takes the same 11 or 12 bytes as UPC-A.
		if( nBytesOfBuffer < 11 || nBytesOfBuffer > 12 ) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeJAN13orEAN13 ) {
		// EAN-13 takes 12 or 13 bytes.
		if( nBytesOfBuffer < 12 || nBytesOfBuffer > 13 ) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeJAN8orEAN8 ) {
		// EAN-8 takes 7 or 8 bytes.
		if (nBytesOfBuffer < 7 || nBytesOfBuffer > 8) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeCODE39 ) {
		if (nBytesOfBuffer <1 || nBytesOfBuffer > 255) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeITF ) {
		// ITF needs an even length: 10 bytes pass, 11 return ERR_PARAM.
		if (nBytesOfBuffer <1 || nBytesOfBuffer>255 || nBytesOfBuffer % 2!= 0) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeCODABAR ) {
		if (nBytesOfBuffer <1 || nBytesOfBuffer>255) {
			return ERR_PARAM;
		}
	}
	else if( nTypeOfBarcode == BarcodeCODE93 ) {
		if (nBytesOfBuffer <1 || nBytesOfBuffer>255) {
			return ERR_PARAM;
		}
	}else if( nTypeOfBarcode == BarcodeCODE128 ) {
		// CODE128 needs at least 2 bytes, one more than the other variable-length types.
		if (nBytesOfBuffer < 2 || nBytesOfBuffer>255) {
			return ERR_PARAM;
		}
	}
	try {
		// The length is counted in GB18030 bytes, not in characters. ASCII takes one byte per
		// character, and Chinese characters take two or four.
		pszinfo = pszData.getBytes("GB18030");
	} catch (UnsupportedEncodingException e) {
		e.printStackTrace();
	}
	// The encoded data must hold at least nBytesOfBuffer bytes. Only the first nBytesOfBuffer
	// bytes are sent, so any bytes beyond that are dropped.
	if(pszinfo.length < nBytesOfBuffer) {
		return ERR_PARAM;
	}

	// The four setup commands must come before the print command, and the data must follow it
	// directly. The lock keeps the whole sequence contiguous, and any setup failure stops it
	// before data is written.
	m_Lock.lock();
	iRet = pos_command._barcodeSetModuleWidth(nWidthX);//设置条码最小条、空宽度
	if(iRet != POS_SUCCESS ){
		m_Lock.unlock();
		return iRet;
	}
	iRet = pos_command._barcodeSelectBarcodeHeight(nHeight);//设置条码高度
	if(iRet != POS_SUCCESS ){
		m_Lock.unlock();
		return iRet;
	}
	iRet = pos_command._barcodeSelectHriFontType(nHriFontType);//条码字符选择字体
	if(iRet != POS_SUCCESS ){
		m_Lock.unlock();
		return iRet;
	}
	iRet = pos_command._barcodeSetHriFontPosition(nHriFontPosition);//设置HRI字符位置
	if(iRet != POS_SUCCESS ){
		m_Lock.unlock();
		return iRet;
	}
	// The print command announces the type and nBytesOfBuffer, so the following write has to
	// deliver exactly that many bytes.
	iRet =pos_command._barcodePrint1Dimension(nTypeOfBarcode, nBytesOfBuffer);
	if(iRet != POS_SUCCESS ){
		m_Lock.unlock();
		return iRet;
	}
	int iResult=pos_command.WriteBuffer(pszinfo, 0, nBytesOfBuffer, WRITETIMEOUT);
	// A short write is reported as ERR_PROCESSING, even though the print command has already been
	// sent.
	if(iResult==nBytesOfBuffer){
		error_code=POS_SUCCESS;
	}else{
		error_code=ERR_PROCESSING;
	}
	m_Lock.unlock();
	Log.d(LOG_TAG, "_barcodePrint1Dimension---out,error_code ="+ error_code);
	LogManager.writeLog(D, "_barcodePrint1Dimension---out,error_code ="+ error_code);
	return error_code;
}

	/**
	 * two-dimensional code printing QR
	 * @param pszInfo 			barcode information (supports up to 7089 digits and up to 4296 characters for Chinese characters)
	 * @param nBytesOfBuffer	buffer length
	 * @param nOrgx				Starting position of barcode (range:0~9999)
	 * @param BasicElementWidth 	Basic element width, value range [1, 10]
	 * @param SymbolType			Symbol values
	 * @param iLanguageMode		Code page
	 * @return
	 */
    public int  barcodePrintQR(String pszInfo, int nBytesOfBuffer, int nOrgx, int BasicElementWidth,int SymbolType, int iLanguageMode)
	{
		byte[] szBuffer = null;
		Log.d(LOG_TAG,  "barcodePrintQR---enter,parameter:pszInfo:"+pszInfo+";nOrgx:"+nOrgx+";BasicElementWidth:"+BasicElementWidth+";SymbolType:"+SymbolType+";iLanguageMode:"+iLanguageMode+";nBytesOfBuffer:"+nBytesOfBuffer);
		LogManager.writeLog(D, "barcodePrintQR---enter,parameter:pszInfo:"+pszInfo+";nOrgx:"+nOrgx+";BasicElementWidth:"+BasicElementWidth+";SymbolType:"+SymbolType+";iLanguageMode:"+iLanguageMode+";nBytesOfBuffer:"+nBytesOfBuffer);
		// nOrgx, 0 to 9999, is sent as the horizontal start position just before the symbol.
		if (!(nOrgx >= 0 && nOrgx <= 9999))
		{
			Log.e(LOG_TAG, "barcodePrintQR---parameter error,nOrgx = "+nOrgx);
			LogManager.writeLog(E, "barcodePrintQR---parameter error,nOrgx = "+nOrgx);
			return ERR_PARAM;
		}
		if (!(BasicElementWidth >= 1 && BasicElementWidth <= 10))
		{

			Log.e(LOG_TAG, "barcodePrintQR---parameter error,BasicElementWidth ="+BasicElementWidth);
			LogManager.writeLog(E, "barcodePrintQR---parameter error,BasicElementWidth ="+BasicElementWidth);
			return ERR_PARAM;
		}
		// Only symbol values 1 and 2 are accepted.
		if (!(SymbolType >= 1 && SymbolType <= 2))
		{

			Log.e(LOG_TAG, "barcodePrintQR---parameter error,iSymbolType = "+SymbolType);
			LogManager.writeLog(E, "barcodePrintQR---parameter error,iSymbolType = "+SymbolType);
			return ERR_PARAM;
		}
		// Only language modes 0 and 1 are accepted.
		if(!(iLanguageMode >= 0 && iLanguageMode <= 1))
		{
			Log.e(LOG_TAG, "barcodePrintQR---parameter error,iLanguageMode ="+iLanguageMode);
			LogManager.writeLog(E, "barcodePrintQR---parameter error,iLanguageMode ="+iLanguageMode);
			return ERR_PARAM;
		}
		// pszInfo.length() counts characters, so this rejects an empty string. A null pszInfo
		// throws NullPointerException here.
		if ((nBytesOfBuffer < 1) || (pszInfo.length() <= 0))
		{
			Log.e(LOG_TAG, "barcodePrintQR---parameter error,pszInfo = "+pszInfo);
			LogManager.writeLog(E, "barcodePrintQR---parameter error,pszInfo = "+pszInfo);
			return ERR_PARAM;
		}
		try {//除中文字符外，建议使用ASCII码编辑打印信息
			szBuffer = pszInfo.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// nBytesOfBuffer is compared with the GB18030 byte count, not with the character count
		// checked above.
		if(szBuffer.length<nBytesOfBuffer)
		{
			return ERR_PARAM;
		}
		m_Lock.lock();
		// A failure setting the start position is reported as ERR_PROCESSING, not as the
		// underlying code.
		if(pos_command._standardModeSetHorStartingPosition(0, nOrgx) !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		error_code =pos_command._barcodePrintQR(BasicElementWidth,SymbolType, iLanguageMode);
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		// Each 2D method passes its own selector to the shared data command: 0x4B PDF417, 0x4C QR,
		// 0x4D Maxicode, 0x4E GS1 DataBar.
		error_code =pos_command._barcodePrint2Dimension(0x4C,nBytesOfBuffer );//记录有效数据并打印
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		// Exactly nBytesOfBuffer bytes must follow the data command that announced that length.
		int iResult=pos_command.WriteBuffer(szBuffer, 0, nBytesOfBuffer, WRITETIMEOUT);
		if(iResult!=nBytesOfBuffer){
			error_code=ERR_PROCESSING;
		}else{
			error_code=POS_SUCCESS;
		}
		m_Lock.unlock();
		Log.d(LOG_TAG, "barcodePrintQR---out,error_code = "+error_code);
		LogManager.writeLog(D, "barcodePrintQR---out,error_code = "+error_code);
		return error_code;
	}


	/**
	 * Print barcode PDF417
	 * @param pszBuffer	   pointer to a buffer containing barcode information (GB18030 encoding)
	 * @param BytesOfBuffer			length of buffer， 5band, range [1, 7089]
	 * @param AppearanceToHeight	Size of AppearanceToHeight, value range [3,44]
	 * @param AppearanceToWidth     Size of AppearanceToWidth, value range [3,12]
	 * @param RowsNumber	    	Rows number，auto[0];value range [3,90]
	 * @param ColumnsNumber		    Columns number, auto:[0];value range [1,]
	 * @param Xsize		             Size of X, value range [2,,8]
	 * @param LineHeight			height of pixel, value range [2,damping 50%]
	 * @param nCorrectGrade		    1-8 correct level, which correct level to select is based on bar code length. The larger the correct level is, the longer the length of bar code is, but the stronger its anti damage ability is. If without this command, the printer will automatically choose the correction grade.
	 * @return
	 */
	public int  barcodePrintPDF417(String pszBuffer, int BytesOfBuffer, int AppearanceToHeight,int AppearanceToWidth,int RowsNumber,int ColumnsNumber,int Xsize,int LineHeight, int nCorrectGrade)
	{
		LogManager.writeLog(D, "barcodePrintPDF417---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+BytesOfBuffer+";AppearanceToHeight:"+AppearanceToHeight
				+";AppearanceToWidth:"+AppearanceToWidth+";RowsNumber:"+RowsNumber+";ColumnsNumber:"+ColumnsNumber+";Xsize:"+Xsize+";LineHeight:"+LineHeight+";nCorrectGrade:"+nCorrectGrade);
		// Only the lengths are checked here. The layout values are passed to the printer command
		// without range checks in this method.
		if ((BytesOfBuffer < 1) || (pszBuffer.length() <= 0))
		{

			return ERR_PARAM;
		}
		byte[] szBuffer = null;
		try {
			szBuffer = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		if(szBuffer.length < BytesOfBuffer){
			return ERR_PARAM;
		}
		m_Lock.lock();
		// The correction grade is sent before the layout. Its failure is reported as
		// ERR_PROCESSING, not as the underlying code.
		if(pos_command._barcodePrintPDF417CorrectionGrade(nCorrectGrade) !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return ERR_PROCESSING;
		}

		error_code =pos_command._barcodePrintPDF417(AppearanceToHeight, AppearanceToWidth,RowsNumber , ColumnsNumber, Xsize, LineHeight);
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		error_code =pos_command._barcodePrint2Dimension(0x4B,BytesOfBuffer );//记录有效数据并打印
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		int iResult=pos_command.WriteBuffer(szBuffer, 0, BytesOfBuffer, WRITETIMEOUT);
		if(iResult!=BytesOfBuffer){
			error_code=ERR_PROCESSING;
		}else{
			error_code=POS_SUCCESS;
		}
		m_Lock.unlock();
		LogManager.writeLog(D, "barcodePrintPDF417---out,error_code = "+error_code);
		return error_code;
	}


	/**
	 * Print Barcode Maxicode
	 * @param pszBuffer	   pointer to a buffer containing barcode information (GB18030 encoding)
	 * @param BytesOfBuffer			Length of data, data length [2, 127]
	 * @return
	 */
	public int  barcodePrintMaxicode(String pszBuffer, int  BytesOfBuffer)
	{
		LogManager.writeLog(D, "barcodePrintMaxicode---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+BytesOfBuffer);
		byte[] szBuffer  = null;
		try {
			szBuffer = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The only check here is that the encoded data holds at least BytesOfBuffer bytes.
		if(szBuffer.length<BytesOfBuffer)
		{
			return ERR_PARAM;
		}
		m_Lock.lock();
		error_code =pos_command._barcodePrint2Dimension(0x4D,BytesOfBuffer );//记录有效数据并打印
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		int iResult=pos_command.WriteBuffer(szBuffer, 0,BytesOfBuffer, WRITETIMEOUT);
		if(iResult!=BytesOfBuffer){
			error_code=ERR_PROCESSING;
		}else{
			error_code=POS_SUCCESS;
		}
		m_Lock.unlock();
		Log.d(LOG_TAG, "barcodePrintMaxicode---out,error_code = "+error_code);
		LogManager.writeLog(D, "barcodePrintMaxicode---out,error_code = "+error_code);
		return error_code;

	}

	/**
	 * Print barcode GS1DataBar
	 * @param pszBuffer	   pointer to a buffer containing barcode information
	 * @param BytesOfBuffer			Data length, range [1, 24]
	 * @param BarcodeType			Bar code type selection [0,4]
	 *                              0x00：GS1_DATABAR_OMNIDIRECTIONAL
	 *                              0x01：GS1_DATABAR_TRUNCATED
	 *                              0x02：GS1_DATABAR_STACKED
	 *                              0x03：GS1_DATABAR_STACKED_OMNIDIRECTIONAL
	 *                              0x04：GS1_DATABAR_EXPANDED
	 *                              0x05：GS1_DATABAR_EXPANDED_STACKED
	 * @param BasicElementWidth     lenght of basic element, range(1~3)
	 * @param BarcodeHeight			Bar code height, range [1, 255]
	 * @param BasicElementHeight	height of basic element, range [1, 255]
	 * @param SeparatorHeight     Splitting Unit Height
	 * @param SegmentHeight		    segment height, range [0, 255]
	 * @param HRI		             HRI Characters Printing Location: 0: No printing; 1: Upper; 2: Lower; 3: Top + Lower; [0, 3]
	 * @param AI					application identifier, range[1, 255]
	 * @return
	 */

	public int  barcodePrintGS1DataBar(String pszBuffer, int BytesOfBuffer, int BarcodeType,int BasicElementWidth,int BarcodeHeight,int BasicElementHeight,int SeparatorHeight,int SegmentHeight, int HRI, int AI)
	{
		LogManager.writeLog(D, "barcodePrintGS1DataBar---enter,parameter:pszBuffer:"+pszBuffer+";DataLength:"+BytesOfBuffer+";BarcodeType:"+BarcodeType+";BasicElementWidth:"+BasicElementWidth+";BarcodeHeight:"+BarcodeHeight+";BasicElementHeight:"+BasicElementHeight+";SeparatorHeight:"+SeparatorHeight+";SegmentHeight:"+SegmentHeight+";HRI:"+HRI+";AI:"+AI);
		byte[] szBuffer  = null;
		try {
			szBuffer = pszBuffer.getBytes("GB18030");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Only the encoded length is checked here. Type, sizes, HRI and AI go unchecked to the GS1
		// setup command.
		if(szBuffer.length < BytesOfBuffer)
		{
			return ERR_PARAM;
		}
		m_Lock.lock();



		// All GS1 layout values go out in one setup command before the data command.
		error_code=pos_command._barcodePrintGS1DataBar1Dimension(BarcodeType,BasicElementWidth,BarcodeHeight,BasicElementHeight,SeparatorHeight,SegmentHeight,HRI,AI);
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}

		error_code =pos_command._barcodePrint2Dimension(0x4E,BytesOfBuffer );//记录有效数据并打印
		if(error_code !=POS_SUCCESS )
		{
			m_Lock.unlock();
			return error_code;
		}
		int iResult=pos_command.WriteBuffer(szBuffer, 0,BytesOfBuffer, WRITETIMEOUT);
		if(iResult!=BytesOfBuffer){
			error_code=ERR_PROCESSING;
		}else{
			error_code=POS_SUCCESS;
		}
		m_Lock.unlock();
		Log.d(LOG_TAG, "barcodePrintGS1DataBar---out,error_code = "+error_code);
		LogManager.writeLog(D, "barcodePrintGS1DataBar---out,error_code = "+error_code);
		return error_code;
	}

	/********************Standard mode instruction*****************************************************************/
/**
 * Set the horizontal direction width of the printing area
 * @param nHorizontalStartingPosition	 Horizontal starting position, range: 0~65535
 * @param nHorizontalWidth				 Horizontal width of printing area, range: 0~65535
 * @return
 */
		public int  standardModeSetPrintAreaWidth(int nHorizontalStartingPosition, int nHorizontalWidth){
			LogManager.writeLog(D, "standardModeSetPrintAreaWidth---enter,parameter:"+nHorizontalStartingPosition+"--"+nHorizontalWidth);
			// Both values must fit in 0 to 65535; out-of-range input returns ERR_PARAM before the
			// lock is taken.
			if((nHorizontalStartingPosition >=0 && nHorizontalStartingPosition <=65535)&&(nHorizontalWidth >=0 && nHorizontalWidth <=65535) )
			{
				m_Lock.lock();
				// The left margin is sent before the area width. If the margin fails, the width is
				// not sent.
				error_code = pos_command._standardModeSeLeftMargin(nHorizontalStartingPosition);
				if(error_code != POS_SUCCESS){
					m_Lock.unlock();
					return error_code;
				}
				error_code = pos_command._standardModeSetPrintAreaWidth(nHorizontalWidth);
				m_Lock.unlock();
				LogManager.writeLog(D, "standardModeSetPrintAreaWidth---out,error_code = "+error_code);
				return error_code ;
			}else
			{
				return ERR_PARAM;
			}
		}


	/********************Page mode instruction*****************************************************************/
	/**
	 *Set the printing direction and the horizontal and vertical directions and width of the printing area
	 *@param nHorizontalStartingPosition	   Horizontal starting position, range: 0~65535
	 *@param nVerticalStartingPosition		   Vertical starting position, range: 0~65535
	 * @param nHorizontalWidth				   Horizontal width of printing area, range: 0~65535
	 * @param nVerticalWidth				   Vertical width of printing area, range: 0~65535
	 * @param nDirectionOfPrint				Print Orientation PrintAreaDirection:0~3; from the left to right direction printed in the range of 0"From right to left" printing direction in the range of 1; Bottom-up printing direction in the range of 2; Top-down print direction range 3
	 *@return
	 */
    public int  pageModeSetPrintArea(int nHorizontalStartingPosition, int nVerticalStartingPosition, int nHorizontalWidth,int nVerticalWidth,int nDirectionOfPrint)
	{
		LogManager.writeLog(D, "pageModeSetPrintArea---enter,parameter:"+nHorizontalStartingPosition+"--"+nVerticalStartingPosition+"--"+nHorizontalWidth+"--"+nVerticalWidth+"--"+nDirectionOfPrint);
		// All four dimensions must fit in 0 to 65535, and the direction must be 0 to 3; otherwise
		// nothing is sent.
		if((nHorizontalStartingPosition >=0 && nHorizontalStartingPosition <=65535) && (nVerticalStartingPosition >=0 && nVerticalStartingPosition <= 65535) &&
				(nHorizontalWidth >=0 && nHorizontalWidth <=65535) && (nVerticalWidth >=0 && nVerticalWidth <=65535) && (nDirectionOfPrint >=0 && nDirectionOfPrint <=3))
		{
			m_Lock.lock();
			// The area is sent first and the direction only after it succeeds, under one lock.
			error_code = pos_command._pageModeSetPrintArea(nHorizontalStartingPosition, nVerticalStartingPosition, nHorizontalWidth, nVerticalWidth);
			if(error_code != POS_SUCCESS){
				m_Lock.unlock();
				LogManager.writeLog(D, "pageModeSetPrintArea---out,error_code = "+error_code);
				return error_code;
			}
			error_code =pos_command._pageModeSetPrintDirection(nDirectionOfPrint);
			m_Lock.unlock();
			LogManager.writeLog(D, "pageModeSetPrintArea---out,error_code = "+error_code);
			return error_code ;
		}else
		{
			return ERR_PARAM;
		}
	}

	/**
	 * Set start position of print area for printer
	 * @param nHorizontalStartingPosition	 Horizontal starting position, range: 0~65535
	 * @return
	 */
	public int standardModeSetStartingPosition(int nHorizontalStartingPosition)
	{
		LogManager.writeLog(D, "standardModeSetStartingPosition---enter,parameter:"+nHorizontalStartingPosition);
		// No range check here; the value goes straight to pos_command.
		error_code =pos_command._standardModeSetHorStartingPosition(0, nHorizontalStartingPosition);
		LogManager.writeLog(D, "standardModeSetStartingPosition---out,error_code = "+error_code);
		return error_code;
	}


	/**
	 *Set the start position of the print area in the page mode
	 * @param nHorizontalStartingPosition	 Horizontal starting position, range: 0~65535
	 * @param nVerticalStartingPosition		    vertical starting position, range: 0~65535
	 *@return
	 */
	public int pageModeSetStartingPosition(int nHorizontalStartingPosition, int nVerticalStartingPosition)
	{
		LogManager.writeLog(D, "pageModeSetStartingPosition---enter,parameter:"+nHorizontalStartingPosition+"--"+nVerticalStartingPosition);
		m_Lock.lock();
		// The horizontal position uses the same command as standard mode, followed by the vertical
		// one. If the horizontal command fails, the vertical one is skipped.
		error_code =pos_command._standardModeSetHorStartingPosition(0, nHorizontalStartingPosition);
		if(error_code != POS_SUCCESS){
			m_Lock.unlock();
			return error_code;
		}
		error_code =pos_command._pageModeSetVerStartingPosition(0, nVerticalStartingPosition);
		m_Lock.unlock();
		LogManager.writeLog(D, "pageModeSetStartingPosition---out,error_code = "+error_code);
		return error_code;
	}


	/**
	 *In the page mode, automatically set print orientation to be vertical before printing
	 * @return
	 */
	public int pageModePrint()
	{
		LogManager.writeLog(D, "pageModePrint---enter");
		error_code= pos_command._pageModePrint();
		LogManager.writeLog(D, "pageModePrint---out,error_code = "+error_code);
		return error_code;
	}



	/**
	 *Clear all contents of the page mode buffer
	 *@return
	 */
	public int pageModeClearBuffer()
	{
		// Unlike the other methods, this one writes no entry or exit log.
		error_code=pos_command._pageModeClearBuffer();
		return error_code;
	}
	
	/**
	 * log private member object
	 */
    private static final String LOG_TAG = "SNBC_POS";
    private static final String D = "D";
    private static final String E = "E";
   /**
    * One lock per instance, held by every multi-step sequence above. It is reentrant, so the
    * thread holding it can lock it again.
    */
   private Lock m_Lock =  new ReentrantLock();
}
