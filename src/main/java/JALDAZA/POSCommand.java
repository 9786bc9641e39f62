package JALDAZA;

import POSAPI.POSInterfaceAPI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** 
 * Command interface class (ESC/POS command)
 * 
 */
public class  POSCommand
{
	private POSInterfaceAPI self_intface = null;

	private Lock m_Lock = new ReentrantLock();

	public static final int POS_SUCCESS = 1000;

	/** Error code list Begin */
	public static final int ERR_PROCESSING = 1001;

	public static final int ERR_PARAM = 1002;
	/** Error code list End */

	/** Error code list Begin */
	public static final int ERR_SYSTEM_SELECT_PRINT_MODE = 1003;
	public static final int ERR_SYSTEM_SELECT_PAPER_TYPE = 1004;
	public static final int ERR_SYSTEM_SET_MOTION_UNIT = 1005;
	public static final int ERR_SYSTEM_QUERY_STATUS = 1006;
	public static final int ERR_SYSTEM_FEED_LINE = 1007;
	public static final int ERR_SYSTEM_CUT_PAPER = 1008;

	public static final int ERR_CASH_DRAWER_OPEN = 1009;

	public static final int ERR_TEXT_SELECT_CHAR_SET = 1010;
	public static final int ERR_TEXT_SELECT_CODE_PAGE = 1011;
	public static final int ERR_TEXT_SET_LINE_HEIGHT = 1012;
	public static final int ERR_TEXT_SET_CHARACTER_SPACE = 1013;
	public static final int ERR_TEXT_STANDARD_MODE_ALIGNMENT = 1014;
	public static final int ERR_TEXT_SELECT_FONT_TYPE = 1015;
	public static final int ERR_TEXT_SET_FONT_STYLE_REVERSE = 1016;
	public static final int ERR_TEXT_SET_FONT_STYLE_SMOOTH = 1017;
	public static final int ERR_TEXT_SET_FONT_STYLE_BOLD = 1018;
	public static final int ERR_TEXT_SET_FONT_STYLE_UNDERLINE = 1019;
	public static final int ERR_TEXT_STANDARD_MODE_UPSIDEDOWN = 1020;
	public static final int ERR_TEXT_SELECT_MAGNIFY_TIMES = 1021;
	public static final int ERR_TEXT_STANDARD_MODE_ROTATE = 1022;
	public static final int ERR_TEXT_SET_COLOR_PRINT = 1024;
	public static final int ERR_TEXT_ENTER_QUIT_COLOR_PRINT = 1023;
	public static final int ERR_TEXT_FONT_USER_DEFINED_ENABLE = 1025;
	public static final int ERR_TEXT_FONT_USER_DEFINED = 1026;
	public static final int ERR_TEXT_FONT_USER_DEFINED_CANCEL = 1027;

	public static final int ERR_IMAGE_DOWNLOAD_AND_PRINT = 1028;
	public static final int ERR_IMAGE_DOWNLOAD_RAM = 1029;
	public static final int ERR_IMAGE_RAM_PRINT = 1030;
	public static final int ERR_IMAGE_DOWNLOAD_FLASH = 1031;
	public static final int ERR_IMAGE_FLASH_PRINT = 1032;
	public static final int ERR_IMAGE_STANDARD_MODE_RASTER_PRINT = 1033;
	public static final int ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH = 1034;
	public static final int ERR_STANDARD_MODE_SET_LEFT_MARGIN = 1035;
	public static final int ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION = 1036;
	public static final int ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION = 1037;
	public static final int ERR_PAGE_MODE_SET_PRINT_AREA = 1038;
	public static final int ERR_PAGE_MODE_SET_PRINT_DIRECTION = 1039;
	public static final int ERR_PAGE_MODE_PRINT = 1040;
	public static final int ERR_PAGE_MODE_CLEAR_BUFFER = 1041;

	public static final int ERR_BARCODE_PRINT_1D = 1042;
	public static final int ERR_BARCODE_PRINT_2D = 1043;
	public static final int ERR_BARCODE_SELECT_MODULE_WIDTH = 1044;
	public static final int ERR_BARCODE_SELECT_BARCODE_HEIGHT = 1045;
	public static final int ERR_BARCODE_SELECT_HRI_FONT_TYPE = 1046;
	public static final int ERR_BARCODE_SELECT_HRI_FONT_POSITION = 1047;

	public static final int ERR_BARCODE_QR_SET_PARAM = 1048;

	public static final int ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE = 1049;
	public static final int ERR_BARCODE_PDF417_SET_SIZE = 1050;
	public static final int ERR_BARCODE_GS1DATABAR_SET_PARAM = 1051;
	/** Error code list End */

	/** Transmission error*/
	public static final int ERR_COMMUNICATE = 1052;
	
	public static final int WRITETIMEOUT = 90000;

	public static final int NO_RECODE_LOG = 0; // Do not record log
	public static final int RECORD_LOG = 1; // record log
	public static final int FIRSTPORT = 1;
	public static final int SECONDPORT = 2;

	private static final String LOG_TAG = "";

	private static final String D = "";
	private static final String E = "";

	/**
	 * POSCommand initialization of communication class, Constructor
	 */
	public POSCommand(POSInterfaceAPI self_intface)
	{
		this.self_intface = self_intface;
	}

	

	

	/**
	 * Synchronization of writing data, ensure that only one thread at a time
	 * @param buff
	 * @param size
	 * @param timeout
	 * @return If successful, return the data length written
	 */
	public synchronized int WriteBuffer(byte[] buff, int off, int size,
			int timeout)
	{
		if (null == buff || size <= 0 || off < 0)
			return 0;

		
		{
			byte[] sendArray = new byte[size];
			Arrays.fill(sendArray, (byte) 0);
			System.arraycopy(buff, off, sendArray, 0, size);

			/* used to store all historical data sent; used to record the complete traces of the printing process of the printer */
			RecordData.writeLog(LOG_TAG, sendArray);

			return self_intface.WriteBuffer(buff, off, size, timeout);
		}
	}

	/**
	 * Synchronization of reading data, ensure that only one thread at a time
	 * @param buff
	 * @param size
	 * @param timeout
	 * @return If successful, return the data length read
	 */
	public synchronized int ReadBuffer(byte[] buff, int off, int size,
			int timeout)
	{
		if (null == buff || size <= 0 || off < 0)
			return 0;

		
		{
			int nSize = self_intface.ReadBuffer(buff, off, size, timeout);

			/* used to store all historical data sent; used to record the complete traces of the printing process of the printer */
			RecordData.writeLog(LOG_TAG, buff);

			return nSize;
		}
	}

	/**
	 * Synchronization of reading data, ensure that only one thread at a time
	 * @param buff receive buffer
	 * @param size buffer size
	 * @param timeout timeout is set to minisecond
	 * @param wait_flag Whether to wait for all data to be received (size bytes)
	 * @return If successful, return the data length read
	 */
	public synchronized int ReadBuffer(byte[] buff, int off, int size,
			int timeout, int wait_flag)
	{
		RecordData.writeLog(LOG_TAG, buff);
		
		if (null == buff || size <= 0 || off < 0)
			return 0;

		
		{
			int nSize = self_intface.ReadBuffer(buff, off, size, timeout, wait_flag);

			/* used to store all communication data; used to record the complete traces of the printing process of the printer */
			RecordData.writeLog(LOG_TAG, buff);

			if (nSize != size)
				return 0;

			return nSize;
		}
	}

	/** Switch to set whether to record the communication data log switch
	 * @param cxt is a Context interface
	 * @param isRecordLog whether record the log
	 * @param strPath record path
	 * @return Successfully returned POS_SUCCESS*/
	public int recordCommunicationData(Context cxt, int isRecordLog,
			String strPath)
	{

		/* Whether record the log */
		if (isRecordLog == RECORD_LOG)
			RecordData.init(cxt, strPath);

		return POSCommand.POS_SUCCESS;
	}
	/** Switch to set whether the debugging track tracking switch
	 * @param context is Context cxt interface
	 * @param trace trace switch
	 * @param tracePath record path
	 * @return If successful, return POS_SUCCESS*/
	public int LogTrace(Context context, int trace, String tracePath)
	{

		/* Whether to record the log records */
		if (trace == RECORD_LOG)
			LogManager.init(context, tracePath);

		return POSCommand.POS_SUCCESS;
	}

	/**
     * general printer commands [ESC@]
     * @return If successful, return POS_SUCCESS*/
	public int _systemReset()
	{
		int nReturn;
		/* send command array */
		byte[] SystemReset = new byte[2];
		/* Initialize value */
		SystemReset[0] = 0x1B;
		SystemReset[1] = 0x40;

		LogManager.writeLog(LOG_TAG, "_systemReset --enter.");

		/* Write command information */
		nReturn = WriteBuffer(SystemReset, 0, SystemReset.length,
				WRITETIMEOUT);
		LogManager.writeLog(LOG_TAG, "_systemReset --out,nReturn=" + nReturn);
		if (nReturn == SystemReset.length)
			return POS_SUCCESS;
		else
			return ERR_PROCESSING;
	}

	/** 
	 *general printer commands [ESC S]or[ESC L]---Select printing mode,standard mode and page mode
	 * @param nMode Printing mode selection of the printer
	 * @return If successful, return POS_SUCCESS*/
	public int _systemSelectPrintMode(int nMode)
	{
		int nReturn;
		/* send command array */
		byte[] SelectPage = new byte[2];
		byte[] SelectBack = new byte[2];

		/* Initial value */
		SelectPage[0] = 0x1B;
		SelectPage[1] = 0x53;

		SelectBack[0] = 0x1B;
		SelectBack[1] = 0x4C;

		LogManager.writeLog(LOG_TAG, "_systemSelectPrintMode --enter,parameter:"
				+ nMode);

		/* Parameter detection [nMode] */
		if (nMode >= 0 && nMode <= 1)
		{
			if (nMode == 0)
			{
				nReturn = WriteBuffer(SelectPage, 0, SelectPage.length,
						WRITETIMEOUT);

			}
			else
			{
				nReturn = WriteBuffer(SelectBack, 0, SelectBack.length,
						WRITETIMEOUT);
			}
			LogManager.writeLog(LOG_TAG,
					"_systemSelectPrintMode --out,nReturn=" + nReturn);
			if (nReturn == SelectPage.length)
				return POS_SUCCESS;
			else
				return ERR_SYSTEM_SELECT_PRINT_MODE;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_systemSelectPrintMode --parameter error,parameter:Mode="
							+ nMode);
			return ERR_PARAM;
		}

	}

	/**
     * general printer commands [ESC c_0_n]
	 * <p>Select the paper type</p>
	 * @param nPaperType Paper type selection
	 * @return If successful, return POS_SUCCESS*/
	public int _systemSelectPaperType(int nPaperType)
	{
		int nReturn;
		/* send command array */
		byte[] SelectPaperType = new byte[4];

		SelectPaperType[0] = 0x1B;
		SelectPaperType[1] = 0x63;
		SelectPaperType[2] = 0x30;

		LogManager.writeLog(LOG_TAG,
				"_systemSelectPaperType --enter,parameter:" + nPaperType);
		/* Parameter detection [nPaperType] */
		if (nPaperType >= 0 && nPaperType <= 2)
		{
			if (nPaperType == 0x00)
			{
				SelectPaperType[3] = (byte) nPaperType;
			}
			else if (nPaperType == 0x01)
			{
				SelectPaperType[3] = (byte) nPaperType;
			}
			else if (nPaperType == 0x02)
			{
				SelectPaperType[3] = (byte) nPaperType;
			}

			nReturn = WriteBuffer(SelectPaperType, 0, SelectPaperType.length,
					WRITETIMEOUT);

			LogManager.writeLog(LOG_TAG,
					"_systemSelectPaperType --out,nReturn=" + nReturn);
			if (nReturn == SelectPaperType.length)
				return POS_SUCCESS;
			else
				return ERR_SYSTEM_SELECT_PAPER_TYPE;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_systemSelectPaperType --parameter error,parameter:PaperType="
									+ nPaperType);
			return ERR_PARAM;
		}
	}

	/**
	 * general printer commands [GS P_x_y]
	 * @param x horizontal moving units
	 * @param y vertical moving units
	 * @return If successful, return POS_SUCCESS*/
	public int _systemSetMotionUnit(int x, int y)
	{
		int nReturn;
		/* send command array */
		byte[] SetUnit = new byte[4];
		/* Initialize value */
		SetUnit[0] = 0x1D;
		SetUnit[1] = 0x50;

		LogManager.writeLog(LOG_TAG,
				"_systemSetMotionUnit --enter,parameter:"
						+ x + "--" + y);

		/* Parameter detection [x, y] */
		if (x >= 0 && x <= 255 && y >= 0 && y <= 255)
		{
			SetUnit[2] = (byte) x;
			SetUnit[3] = (byte) y;

			nReturn = WriteBuffer(SetUnit, 0, SetUnit.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG, "_systemSetMotionUnit --out,nReturn="
					+ nReturn);
			if (nReturn == SetUnit.length)
				return POS_SUCCESS;
			else
				return ERR_SYSTEM_SET_MOTION_UNIT;
		}
		else
		{
			LogManager
					.writeLog(
							LOG_TAG,
							"_systemSetMotionUnit --parameter error,parameter:HorizontalUnit="
									+ x + "VerticalUnit=" + y);
			return ERR_PARAM;
		}
	}

	/**
     * general printer commands [GS a_0]
     * <p>Disable automatic status back (ASB) function</p>
	 * @return If successful, return POS_SUCCESS*/
	public int _systemCloseQueryReturn()
	{
		int nReturn;
		/* send command array */
		byte[] CloseReturn = new byte[3];
		/* Initialize value */
		CloseReturn[0] = 0x1D;
		CloseReturn[1] = 0x61;
		CloseReturn[2] = 0x00;

		nReturn = WriteBuffer(CloseReturn, 0, CloseReturn.length, WRITETIMEOUT);
		if (nReturn == CloseReturn.length)
			return POS_SUCCESS;
		else
			return ERR_SYSTEM_QUERY_STATUS;

	}

	/** 
	 * general printer commands
	 * <p>Query the printer status</p>
	 * @param pStatus response buffer
	 * @param nLen length
	 * @param nType query status type
	 * @return If successful, return POS_SUCCESS*/
	public int _systemQueryStatus(byte[] pStatus, int nLen, int nType)
	{
		int nReturn;
		byte[] buf = { 0x10, 0x04, (byte) nType };
		/* send command array */
		byte[] QueryStatus = new byte[2];
		/* Initialize value */
		QueryStatus[0] = 0x1B;
		QueryStatus[1] = 0x76;

		LogManager.writeLog(LOG_TAG,
				"_systemQueryStatus --enter,parameter:"
						+ pStatus);

		/* Parameter detection [nType] */
		if (pStatus != null && nType >= 0x01 && nType <= 0x04)
		{

			if (nType == 0x01)
			{

				nReturn = WriteBuffer(buf, 0, 3, WRITETIMEOUT);
				if (nReturn == 3)
				{

					nReturn = ReadBuffer(pStatus, 0, nLen, WRITETIMEOUT);

					LogManager.writeLog(LOG_TAG,
							"_systemQueryStatus --out,nReturn=" + nReturn);
					if (nReturn == nLen)
						return POS_SUCCESS;
					else
						return ERR_SYSTEM_QUERY_STATUS;
				}
				else
				{
					return ERR_SYSTEM_QUERY_STATUS;
				}
			}

			else if (nType == 0x04)
			{
				nReturn = WriteBuffer(buf, 0, 3, WRITETIMEOUT);
				if (nReturn == 3)
				{

					nReturn = ReadBuffer(pStatus, 0, nLen, WRITETIMEOUT);
					LogManager.writeLog(LOG_TAG,
							"_systemQueryStatus --out,nReturn=" + nReturn);
					if (nReturn == nLen)
					{
						_systemCloseQueryReturn();
						return POS_SUCCESS;
					}
					else
					{
						_systemCloseQueryReturn();
						return ERR_SYSTEM_QUERY_STATUS;
					}

				}
				else
					return ERR_SYSTEM_QUERY_STATUS;

			}
			else if (nType == 0x02)
			{
				nReturn = WriteBuffer(buf, 0, 3, WRITETIMEOUT);
				if (nReturn == 3)
				{
					nReturn = ReadBuffer(pStatus, 0, pStatus.length, WRITETIMEOUT);
				}
				else
				{
					_systemCloseQueryReturn();
					return ERR_SYSTEM_QUERY_STATUS;
				}
				nReturn = WriteBuffer(buf, 0, 3, WRITETIMEOUT);
				if (nReturn == 3)
				{

					nReturn = ReadBuffer(pStatus, 0, nLen, WRITETIMEOUT);
					LogManager.writeLog(LOG_TAG,
							"_systemQueryStatus --out,nReturn=" + nReturn);
					if (nReturn == nLen)
					{
						_systemCloseQueryReturn();
						return POS_SUCCESS;
					}
					else
					{
						_systemCloseQueryReturn();
						return ERR_SYSTEM_QUERY_STATUS;
					}

				}
				else
				{
					_systemCloseQueryReturn();
					return ERR_SYSTEM_QUERY_STATUS;
				}
			}
			else if (nType == 0x03)
			{
				nReturn = WriteBuffer(QueryStatus, 0, 2, WRITETIMEOUT);
				if (nReturn == 2)
				{
					nReturn = ReadBuffer(pStatus, 0, nLen, WRITETIMEOUT);
					LogManager.writeLog(LOG_TAG,
							"_systemQueryStatus --out,nReturn=" + nReturn);
					if (nReturn == nLen)
						return POS_SUCCESS;
					else
						return ERR_SYSTEM_QUERY_STATUS;
				}
				else
					return ERR_SYSTEM_QUERY_STATUS;
			}
			else
			{
				return ERR_PARAM;
			}

		}
		else
		{
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands[LF]
	 * <P>Paper feed</P>
	 * @return If successful, return POS_SUCCESS*/
	public int _systemFeedLine()
	{
		int nReturn;
		/* send command array  */
		byte[] buf = new byte[1];
		/* Initialize value */
		buf[0] = 0x0A;

		LogManager.writeLog(LOG_TAG, "_systemFeedLine---enter");
		nReturn = WriteBuffer(buf, 0, buf.length, WRITETIMEOUT);
		LogManager.writeLog(LOG_TAG,
				"_systemFeedLine---out,nReturn =" + nReturn);
		if (nReturn == buf.length)
			return POS_SUCCESS;
		else
			return ERR_SYSTEM_FEED_LINE;
	}

	/** 
	 * general printer commands [GS V_m or GS V_m_n]---Full/partial paper cut initiation and paper feed
	 * @param nCutMode Cutting method selection
	 * @param FeedDistance Paper feeding distance
	 * @return If successful, return POS_SUCCESS*/
	public int _systemCutPaper(int nCutMode, int FeedDistance)
	{
		int nReturn = POS_SUCCESS;
		/* send command array */
		byte[] CutJob = {};

		LogManager.writeLog(LOG_TAG, "_systemCutPaper---enter,parameter:"
				+ nCutMode + "--"
				+ FeedDistance);

		/* Parameter detection [ nCutMode ] */
		if ((nCutMode == 0 || nCutMode == 1 || nCutMode == 66)
				&& FeedDistance >= 0 && FeedDistance <= 255)
		{
			if (nCutMode == 0 || nCutMode == 1)
			{
				CutJob = new byte[3];

				CutJob[0] = 0x1D;
				CutJob[1] = 0x56;
				CutJob[2] = (byte) nCutMode;

				nReturn = WriteBuffer(CutJob, 0, CutJob.length, WRITETIMEOUT);
			}
			else
			{
				if (nCutMode == 66)
				{
					CutJob = new byte[4];

					CutJob[0] = 0x1D;
					CutJob[1] = 0x56;
					CutJob[2] = 0x42;
					CutJob[3] = (byte) FeedDistance;

					nReturn = WriteBuffer(CutJob, 0, CutJob.length,
							WRITETIMEOUT);
				}
			}
			LogManager
					.writeLog(LOG_TAG, "_systemCutPaper---out,nReturn ="
							+ nReturn);
			if (nReturn == CutJob.length)
				return POS_SUCCESS;
			else
				return ERR_SYSTEM_CUT_PAPER;
		}
		else
		{
			LogManager
					.writeLog(
					LOG_TAG,
					"_systemCutPaper---parameter error,CutMode = "
							+ nCutMode + "FeedDistance = "
							+ FeedDistance);

			return ERR_PARAM;
		}
	}

	/**
     * general printer command
     * <p>Send the content of the file specified by lpchFilename to the printer.</p>
	 * @param lpchFilename File name
	 * @param timeoutMS Write timeout
	 * @return If successful, return POS_SUCCESS*/
	public int _systemDownloadFile(String lpchFilename, int timeoutMS)
	{
		Log.d(LOG_TAG, "_systemDownloadFile---enter,parameter:"
				+ lpchFilename);
		LogManager.writeLog(LOG_TAG,
				"_systemDownloadFile---enter,parameter:"
						+ lpchFilename);
		/* Locked operation */
		m_Lock.lock();
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(lpchFilename);
		}
		catch (FileNotFoundException e)
		{

			e.printStackTrace();
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_PARAM;
		}

		int nReturn = 0;
		int file_size = 0;
		try
		{
			file_size = fis.available();
			Log.d(LOG_TAG, "_systemDownloadFile---into,file_size ="
					+ file_size);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_PARAM;
		}

		if (file_size > 0x100000)
		{
			byte[] ufile = new byte[0x100000];
			Arrays.fill(ufile, (byte) 0);

			int i = 0;
			int j = 0;

			i = file_size / (0x100000);
			j = file_size % (0x100000);
			for (int k = 0; k < i; k++)
			{
				try
				{
					nReturn = fis.read(ufile, 0, 0x100000);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;
				}

				if (nReturn != 0x100000)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;
				}
				nReturn = WriteBuffer(ufile, 0, 0x100000, timeoutMS);
				if (nReturn != 0x100000)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;

				}
			}

			if (j != 0)
			{
				try
				{
					nReturn = fis.read(ufile, 0, j);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;
				}
				if (nReturn != j)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;
				}
				nReturn = WriteBuffer(ufile, 0, nReturn, timeoutMS);
				if (nReturn != j)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_COMMUNICATE;
				}

			}
		}
		else
		{
			byte[] dfile = null;
			int size = 0;
			try
			{
				size = fis.available();
				dfile = new byte[size];
				fis.read(dfile);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_COMMUNICATE;
			}
			nReturn = WriteBuffer(dfile, 0, size, timeoutMS);
			if (nReturn != size)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_COMMUNICATE;
			}
		}

		try
		{
			fis.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		/* Unlock Operation */
		m_Lock.unlock();

		Log.d(LOG_TAG, "_systemDownloadFile---out,write_size =" + file_size);
		return POS_SUCCESS;
	}

	/** 
	 * general printer commands [ESC p_m_t1_t2]---Pulse Generator
	 * @param nID Drive pulse electrical characteristics of the drawer
	 * @param PulseOnTimes Drive pulse open time
	 * @param PulseOffTimes Drive pulse close time
	 * @return If successful, return POS_SUCCESS*/
	public int _cashdrawerOpen(int nID, int PulseOnTimes, int PulseOffTimes)
	{
		int nReturn = POS_SUCCESS;

		/* send command array */
		byte[] DriverPulse = new byte[5];
		/* Initialize value */
		DriverPulse[0] = 0x1B;
		DriverPulse[1] = 0x70;

		LogManager.writeLog(LOG_TAG, "_cashdrawerOpen---enter,parameter:"
				+ nID + "--"
				+ PulseOnTimes + "--" + PulseOffTimes);

		/* Parameter detection [PU] */
		if (nID == 0 || nID == 1)
		{
			if (PulseOnTimes >= 0 && PulseOnTimes <= 255)
			{
				if ((PulseOffTimes >= 0) && (PulseOffTimes <= 255))
				{
					/* The first parameter selects the drawer pin connection */
					DriverPulse[2] = (byte) nID;

					/* open time of the drive pulse */
					DriverPulse[3] = (byte) PulseOnTimes;

					/* OFF time of the drive pulse */
					DriverPulse[4] = (byte) PulseOffTimes;

					nReturn = WriteBuffer(DriverPulse, 0, DriverPulse.length,
							WRITETIMEOUT);
					LogManager.writeLog(LOG_TAG,
							"_cashdrawerOpen---out,nReturn = " + nReturn);
					if (nReturn == DriverPulse.length)
						return POS_SUCCESS;
					else
						return ERR_CASH_DRAWER_OPEN;
				}
				else
				{
					LogManager
							.writeLog(LOG_TAG,
									"_cashdrawerOpen---parameter error,PulseOnTimes ="
											+ PulseOnTimes + "PulseOffTimes ="
											+ PulseOffTimes);
					return ERR_PARAM;
				}
			}
			else
			{
				LogManager.writeLog(LOG_TAG,
						"_cashdrawerOpen---parameter error,PulseOnTimes ="
								+ PulseOnTimes + "PulseOffTimes ="
								+ PulseOffTimes);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_cashdrawerOpen---parameter error,nID =" + nID);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC R_n]
	 * <p>Choice set characters</p>
	 * @param CharSet Character sets
	 * @return If successful, return POS_SUCCESS*/
	public int _textSelectCharSet(int CharSet)
	{
		int nReturn;
		/* send command array */
		byte[] CharSetU = new byte[3];
		/* Initialize value */
		CharSetU[0] = 0x1B;
		CharSetU[1] = 0x52;

		LogManager.writeLog(LOG_TAG,
				"_textSelectCharSet --enter,parameter:"
						+ CharSet);

		/* Parameter detection [nCharSet] */
		if (CharSet >= 0 && CharSet <= 13)
		{
			CharSetU[2] = (byte) CharSet;

			nReturn = WriteBuffer(CharSetU, 0, CharSetU.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textSelectCharSet --out,nReturn=" + nReturn);
			if (nReturn == CharSetU.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SELECT_CHAR_SET;
		}
		else
		{
			Log.e(LOG_TAG,
					"_textSelectCharSet --parameter error,parameter:CharSet="
							+ CharSet);
			LogManager.writeLog(LOG_TAG,
					"_textSelectCharSet --parameter error,parameter:CharSet="
							+ CharSet);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands [ESC t_n]
	 * <p>Code page selection</p>
	 * @param CodePage Code page
	 * @return If successful, return POS_SUCCESS*/
	public int _textSelectCodePage(int CodePage)
	{
		int nReturn;
		/* send command array */
		byte[] CodePageU = new byte[3];
		/* Initialize value */
		CodePageU[0] = 0x1B;
		CodePageU[1] = 0x74;

		LogManager.writeLog(LOG_TAG,
				"_textSelectCodePage --enter,parameter:"
						+ CodePage);

		/* Parameter detection [nCodePage] */
		if (CodePage >= 0x00 && CodePage <= 0xFF)
		{
			CodePageU[2] = (byte) CodePage;

			nReturn = WriteBuffer(CodePageU, 0, CodePageU.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textSelectCodePage --out,nReturn=" + nReturn);
			if (nReturn == CodePageU.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SELECT_CODE_PAGE;
		}
		else
		{
			Log.e(LOG_TAG,
					"_textSelectCodePage --parameter error,parameter:CodePage="
							+ CodePage);
			LogManager.writeLog(LOG_TAG,
					"_textSelectCodePage --parameter error,parameter:CodePage="
							+ CodePage);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC 2] or [ESC 3_n]
	 * <p>Set the line spacing; 0 selects the default spacing</p>
	 * @param nHeightValue Line height
	 * @return If successful, return POS_SUCCESS*/
	public int _textSetLineHeight(int nHeightValue)
	{
		int nReturn;
		/* send command array */
		byte[] DefaultRow = new byte[2];
		byte[] UpdateRow = new byte[3];
		/* Initialize value */
		DefaultRow[0] = 0x1B;
		DefaultRow[1] = 0x32;
		UpdateRow[0] = 0x1B;
		UpdateRow[1] = 0x33;

		LogManager
				.writeLog(LOG_TAG,
						"_textSetLineHeight --enter,parameter:"
								+ nHeightValue);

		/* Parameter detection [ line height ] */
		if (nHeightValue >= 0x00 && nHeightValue <= 0xFF)
		{
			if (nHeightValue == 0)
			{
				nReturn = WriteBuffer(DefaultRow, 0, DefaultRow.length,
						WRITETIMEOUT);
				LogManager.writeLog(LOG_TAG,
						"_textSetLineHeight --out,nReturn=" + nReturn);
				if (nReturn == DefaultRow.length)
					return POS_SUCCESS;
				else
					return ERR_TEXT_SET_LINE_HEIGHT;
			}
			else
			{
				UpdateRow[2] = (byte) nHeightValue;

				nReturn = WriteBuffer(UpdateRow, 0, UpdateRow.length,
						WRITETIMEOUT);
				LogManager.writeLog(LOG_TAG,
						"_textSetLineHeight --out,nReturn=" + nReturn);
				if (nReturn == UpdateRow.length)
					return POS_SUCCESS;
				else
					return ERR_TEXT_SET_LINE_HEIGHT;
			}

		}
		else
		{
			Log.e(LOG_TAG,
					"_textSetLineHeight --parameter error,parameter:Height="
							+ nHeightValue);
			LogManager.writeLog(LOG_TAG,
					"_textSetLineHeight --parameter error,parameter:Height="
							+ nHeightValue);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC SP_n] or [FS S_nL nR]
	 * <p>Set the character spacing</p>
	 * @param nLeft_Space Spacing on the left of a character
	 * @param nRight_Space Spacing on the right of a character
	 * @param nMode Set mode
	 * @return If successful, return POS_SUCCESS*/
	public int _textSetCharacterSpace(int nLeft_Space, int nRight_Space,
			int nMode)
	{
		int nReturn = ERR_PARAM;
		/* send command array */
		byte[] CharSpaceUpdate = new byte[3];
		byte[] ChineseCharSpace = new byte[4];

		LogManager.writeLog(LOG_TAG,
				"_textSetCharacterSpace --enter,parameter:"
						+ nLeft_Space + "--" + nRight_Space + "--"
						+ nMode);

		/* Parameter detection [nLeftspace] */
		if (nLeft_Space >= 0x00 && nLeft_Space <= 0xFF)
		{
			/* Parameter detection [nRight space] */
			if (nRight_Space >= 0x00 && nRight_Space <= 0xFF)
			{
				/* Parameter detection [nMode] */
				if (nMode >= 0 && nMode <= 1)
				{
					/* [ESC SP n]: right spacing only */
					if (nMode == 1)
					{
						/* Initialize value */
						CharSpaceUpdate[0] = 0x1B;
						CharSpaceUpdate[1] = 0x20;
						CharSpaceUpdate[2] = (byte) nRight_Space;
						nReturn = WriteBuffer(CharSpaceUpdate, 0,
								CharSpaceUpdate.length, WRITETIMEOUT);
						if (nReturn != CharSpaceUpdate.length)
							return ERR_TEXT_SET_CHARACTER_SPACE;
					}
					/* [FS S nL nR]: left and right spacing */
					else if (nMode == 0)
					{
						/* Initialize value */
						ChineseCharSpace[0] = 0x1C;
						ChineseCharSpace[1] = 0x53;

						ChineseCharSpace[2] = (byte) nLeft_Space;

						ChineseCharSpace[3] = (byte) nRight_Space;
						nReturn = WriteBuffer(ChineseCharSpace, 0,
								ChineseCharSpace.length, WRITETIMEOUT);
						if (nReturn != ChineseCharSpace.length)
							return ERR_TEXT_SET_CHARACTER_SPACE;
					}

					LogManager
							.writeLog(LOG_TAG,
									"_textSetCharacterSpace---out,nReturn =" + nReturn);
					return POS_SUCCESS;
				}
				else
				{
					LogManager.writeLog(LOG_TAG,
							"_textSetCharacterSpace --enter,parameter:" + nLeft_Space + "--" + nRight_Space + "--" + nMode);
					return ERR_PARAM;
				}

			}
			else
			{
				LogManager.writeLog(LOG_TAG,
						"_textSetCharacterSpace --enter,parameter:" + nLeft_Space + "--" + nRight_Space + "--" + nMode);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textSetCharacterSpace --enter,parameter:" + nLeft_Space + "--" + nRight_Space + "--" + nMode);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands [ESC M_n]
	 * <p>choice text font</p>
	 * @param nFont Font selection
	 * @return If successful, return POS_SUCCESS*/
	public int _textSelectFontType(int nFont)
	{
		int nReturn;
		/* send command array */
		byte[] ZoomSize = new byte[3];
		/* Initialize value */
		ZoomSize[0] = 0x1B;
		ZoomSize[1] = 0x4D;

		LogManager.writeLog(LOG_TAG,
				"_textSelectFontType---enter,parameter:"
						+ nFont);

		/* Parameter detection [nFont] */
		if (nFont >= 0 && nFont <= 3)
		{
			ZoomSize[2] = (byte) nFont;
			nReturn = WriteBuffer(ZoomSize, 0, ZoomSize.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textSelectFontType---out,nReturn =" + nReturn);
			if (nReturn == ZoomSize.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SELECT_FONT_TYPE;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textSelectFontType---parameter error,FontType =" + nFont);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS B_n]
	 * <p>Reverse printing</p>
	 * @param nReverse Inverse print selection
	 * @return If successful, return POS_SUCCESS*/
	public int _textStyleReverse(int nReverse)
	{
		int nReturn;
		/* send command array */
		byte[] Reversed = new byte[3];
		/* Initialize value */
		Reversed[0] = 0x1D;
		Reversed[1] = 0x42;

		LogManager.writeLog(LOG_TAG,
				"_textStyleReverse---enter,parameter:"
						+ nReverse);

		/* Parameter detection [nReverse] */
		if ((nReverse == 0) || (nReverse == 1))
		{
			Reversed[2] = (byte) nReverse;
			nReturn = WriteBuffer(Reversed, 0, Reversed.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textStyleReverse---out,nReturn =" + nReturn);
			if (nReturn == Reversed.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SET_FONT_STYLE_REVERSE;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textStyleReverse---parameter error,Reverse = " + nReverse);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands [GS b_n]
	 * <P>Smoothing printing</p>
	 * @param nSmooth Smoothing on/off
	 * @return If successful, return POS_SUCCESS*/
	public int _textStyleSmooth(int nSmooth)
	{
		int nReturn;
		/* send command array */
		byte[] Smooth = new byte[3];
		/* Initialize value */
		Smooth[0] = 0x1D;
		Smooth[1] = 0x62;

		LogManager.writeLog(LOG_TAG,
				"_textStyleSmooth---enter,parameter:"
						+ nSmooth);

		/* Parameter detection [nSmooth] */
		if ((nSmooth == 0) || (nSmooth == 1))
		{
			Smooth[2] = (byte) nSmooth;
			nReturn = WriteBuffer(Smooth, 0, Smooth.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textStyleSmooth---out,nReturn =" + nReturn);
			if (nReturn == Smooth.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SET_FONT_STYLE_SMOOTH;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textStyleSmooth---parameter error,Smooth =" + nSmooth);
			return ERR_PARAM;
		}

	}

	/**
     * general printer commands [ESC E_n]
	 * <p>Bold printing</p>
	 * @param nBold Thickness type
	 * @return If successful, return POS_SUCCESS*/
	public int _textStyleBold(int nBold)
	{
		int nReturn;
		/* send command array */
		byte[] Bold = new byte[3];
		/* Initialize value */
		Bold[0] = 0x1B;
		Bold[1] = 0x45;

		LogManager.writeLog(LOG_TAG,
				"_textStyleBold---enter,parameter:"
						+ nBold);

		/* Parameter detection [Bold] */
		if ((nBold == 0) || (nBold == 1))
		{
			Bold[2] = (byte) nBold;
			nReturn = WriteBuffer(Bold, 0, Bold.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG, "_textStyleBold---out,nReturn = "
					+ nReturn);
			if (nReturn == Bold.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SET_FONT_STYLE_BOLD;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textStyleBold---parameter error,Bold = " + nBold);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands [ESC - n] or [FS - n]
	 * <p>select text underline</p>
	 * @param nUnderline Underline printing selection
	 * @param nFontType Font selection
	 * @return If successful, return POS_SUCCESS*/
	public int _textStyleUnderline(int nUnderline, int nFontType)
	{
		int nReturn = 0;
		/* send command array */
		byte[] Underline = null;

		LogManager.writeLog(LOG_TAG,
				"_textStyleUnderline---enter,parameter:"
						+ nUnderline + "--" + nFontType);

		/* Parameter detection [Underline] */
		if ((nUnderline == 0) || (nUnderline == 1) || (nUnderline == 2))
		{
			if ((nFontType >= 0) && (nFontType <= 3))
			{
				if (nFontType != 3)
				{
					Underline = new byte[3];
					/* Initialize value */
					Underline[0] = 0x1B;
					Underline[1] = 0x2D;

					Underline[2] = (byte) nUnderline;
					nReturn = WriteBuffer(Underline, 0, Underline.length,
							WRITETIMEOUT);
				}
				else
				{
					Underline = new byte[3];
					/* Initialize value */
					Underline[0] = 0x1C;
					Underline[1] = 0x2D;

					Underline[2] = (byte) nUnderline;
					nReturn = WriteBuffer(Underline, 0, Underline.length,
							WRITETIMEOUT);
				}

				LogManager.writeLog(LOG_TAG,
						"_textStyleUnderline---out,nReturn =" + nReturn);
				if (nReturn == Underline.length)
					return POS_SUCCESS;
				else
					return ERR_TEXT_SET_FONT_STYLE_UNDERLINE;
			}
			else
			{
				Log.e(LOG_TAG,
						"_textStyleUnderline---parameter error,font_type = "
								+ nFontType);
				LogManager.writeLog(LOG_TAG,
						"_textStyleUnderline---parameter error,font_type = "
								+ nFontType);
				return ERR_PARAM;
			}
		}
		else
		{
			Log.e(LOG_TAG,
					"_textStyleUnderline---parameter error,Underline = "
							+ nUnderline);
			LogManager.writeLog(LOG_TAG,
					"_textStyleUnderline---parameter error,Underline = "
							+ nUnderline);

			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands. [ESC {_n]
	 * <p>Upside-down printing in standard mode</p>
	 * @param nUpsideDown Print upside down rotation selection
	 * @return If successful, return POS_SUCCESS*/
	public int _textStandardModeUpsideDown(int nUpsideDown)
	{
		int nReturn;
		/* send command array */
		byte[] UpsideDown = new byte[3];
		/* Initialize value */
		UpsideDown[0] = 0x1B;
		UpsideDown[1] = 0x7B;

		LogManager.writeLog(LOG_TAG,
				"_textStandardModeUpsideDown---enter,parameter:"
						+ nUpsideDown);

		/* Parameter detection [nUpsideDown] */
		if ((nUpsideDown == 0x00) || (nUpsideDown == 0x01))
		{
			UpsideDown[2] = (byte) nUpsideDown;
			nReturn = WriteBuffer(UpsideDown, 0, UpsideDown.length,
					WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeUpsideDown---out,nReturn =" + nReturn);
			if (nReturn == UpsideDown.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_STANDARD_MODE_UPSIDEDOWN;
		}
		else
		{
			Log.e(LOG_TAG,
					"_textStandardModeUpsideDown---parameter error,UpsideDown ="
							+ nUpsideDown);
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeUpsideDown---parameter error,UpsideDown ="
							+ nUpsideDown);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC a_n]
	 * <p>text alignment in standard mode</p>
	 * @param nAlignment Aligned
	 * @return If successful, return POS_SUCCESS*/
	public int _textStandardModeAlignment(int nAlignment)
	{
		int nReturn;
		/* send command array */
		byte[] Alignment = new byte[3];
		/* Initialize value */
		Alignment[0] = 0x1B;
		Alignment[1] = 0x61;

		LogManager.writeLog(LOG_TAG,
				"_textStandardModeAlignment---enter,parameter:"
						+ nAlignment);

		/* Parameter detection [Alignment] */
		if (nAlignment == 0 || nAlignment == 1 || nAlignment == 2)
		{
			Alignment[2] = (byte) nAlignment;
			nReturn = WriteBuffer(Alignment, 0, Alignment.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeAlignment---out,nReturn =" + nReturn);
			if (nReturn == Alignment.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_STANDARD_MODE_ALIGNMENT;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeAlignment---parameter error,Alignment ="
							+ nAlignment);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands.
	 * <p>Zoom in character size</p>
	 * @param nWidthTimes x extended multiples
	 * @param nHeightTimes y extended multiples
	 * @return If successful, return POS_SUCCESS*/
	public int _textSelectFontMagnifyTimes(int nWidthTimes, int nHeightTimes)
	{
		int nReturn;
		/* send command array */
		byte[] MagnifyData = { 0x1D, 0x21, (byte) (((nWidthTimes - 1) << 4) | (nHeightTimes - 1)) };

		LogManager.writeLog(LOG_TAG,
				"_textSelectFontMagnifyTimes---enter,parameter:"
						+ nHeightTimes + "--" + nWidthTimes);

		/* Parameter detection [nWidthTimes] */
		if ((nHeightTimes >= 1 && nHeightTimes <= 6)
				&& (nWidthTimes >= 1 && nWidthTimes <= 6))
		{
			nReturn = WriteBuffer(MagnifyData, 0, 3,
					WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textSelectFontMagnifyTimes---out,nReturn = " + nReturn);
			if (nReturn == 3)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SELECT_MAGNIFY_TIMES;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textSelectFontMagnifyTimes---parameter error,"
							+ "VerticalTimes = " + nHeightTimes
							+ "HorizontalTimes = " + nWidthTimes);
			return ERR_PARAM;
		}
	}

	/**
	 * general printer commands.
	 * <p>Rotate print characters</p>
	 * @param rotate Rotate angle
	 * @return If successful, return POS_SUCCESS*/
	public int _textStandardModeRotate(int rotate)
	{
		int nReturn;
		/* send command array */
		byte[] bRotate = null;

		LogManager.writeLog(LOG_TAG,
				"_textStandardModeRotate---enter,parameter:" + rotate);

		if (rotate == 0 || rotate == 1 || rotate == 2 || rotate == 3)
		{
			if (rotate == 0x00)
			{
				bRotate = new byte[] { 0x1B, 0x56, 0x00 };
			}
			else if (rotate == 0x01)
			{
				bRotate = new byte[] { 0x1B, 0x56, 0x01 };
			}
			else if (rotate == 0x02)
			{
				bRotate = new byte[] { 0x1B, 0x56, 0x02 };
			}
			else if (rotate == 0x03)
			{
				bRotate = new byte[] { 0x1B, 0x56, 0x03 };
			}
			nReturn = WriteBuffer(bRotate, 0, bRotate.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeRotate---out,nReturn = " + nReturn);
			if (nReturn == bRotate.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_STANDARD_MODE_ROTATE;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textStandardModeRotate---parameter error,Rotate = " + rotate);
			return ERR_PARAM;
		}

	}

	/**
	 * general printer commands [ESC C_n]
     * <p>Set the color of printed text</p>
	 * @param nColor Print the color
	 * @return If successful, return POS_SUCCESS*/
	public int _textSetColorPrint(int nColor)
	{
		int nReturn;
		/* send command array */
		byte[] Color = new byte[3];
		/* Initialize value */
		Color[0] = 0x1B;
		Color[1] = 0x43;

		LogManager.writeLog(LOG_TAG, "_textSetPrintColor---enter,parameter:"
				+ nColor);

		/* Parameter detection [nColor] */
		if (nColor >= 0 && nColor <= 1)
		{
			Color[2] = (byte) nColor;
			nReturn = WriteBuffer(Color, 0, Color.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textSetPrintColor---out,nReturn = " + nReturn);
			if (nReturn == Color.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_SET_COLOR_PRINT;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textSetPrintColor---parameter error,Color = " + nColor);
			return ERR_PARAM;
		}

	}

	/** 
	 * general printer commands [ESC r_n]
	 * <p>Enter or quit color printing</p>
	 * @param nColorPrint Color printing on/off
	 * @return If successful, return POS_SUCCESS*/
	public int _textEnterOrQuitColorPrint(int nColorPrint)
	{
		int nReturn;
		/* send command array */
		byte[] ColorPrintU = new byte[3];
		/* Initialize value */
		ColorPrintU[0] = 0x1B;
		ColorPrintU[1] = 0x72;

		LogManager.writeLog(LOG_TAG,
				"_textEnterOrQuitColorPrint---enter,parameter:"
						+ nColorPrint);

		/* Parameter detection [nColorPrint] */
		if (nColorPrint >= 0 && nColorPrint <= 1)
		{
			ColorPrintU[2] = (byte) nColorPrint;
			nReturn = WriteBuffer(ColorPrintU, 0, ColorPrintU.length,
					WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textEnterOrQuitColorPrint---out,nReturn = " + nReturn);
			if (nReturn == ColorPrintU.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_ENTER_QUIT_COLOR_PRINT;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textEnterOrQuitColorPrint---parameter error,ColorPrint = "
							+ nColorPrint);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC % n]
	 * <p>Enable/disable user-defined character mode</p>
	 * @param nEnable Whether to use user-defined Settings
	 * @return If successful, return POS_SUCCESS*/
	public int _textUserDefinedCharacterEnable(int nEnable)
	{
		int nReturn;
		/* send command array */
		byte[] FontUserDefinedEnable = new byte[3];
		/* Initialize value */
		FontUserDefinedEnable[0] = 0x1B;
		FontUserDefinedEnable[1] = 0x25;

		LogManager.writeLog(LOG_TAG,
				"_textUserDefinedCharacterEnable---enter,parameter:"
						+ nEnable);

		/* Parameter detection [nEnable] */
		if (nEnable >= 0 && nEnable <= 1)
		{
			FontUserDefinedEnable[2] = (byte) nEnable;
			nReturn = WriteBuffer(FontUserDefinedEnable, 0,
					FontUserDefinedEnable.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textUserDefinedCharacterEnable---out,nReturn = "
							+ nReturn);
			if (nReturn == FontUserDefinedEnable.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_FONT_USER_DEFINED_ENABLE;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textUserDefinedCharacterEnable---parameter error,ColorPrint = "
							+ nEnable);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands
	 * <p>convert Bitmap to user-defined data form</p>
	 * @param image Bitmap (r, g, b)
	 * @param data User-defined data format after conversion
	 * @return If successful, return POSCommand.POS_SUCCESS*/
	public int _imageFormatConvertToUserDefinedData(Bitmap image, byte[] data)
	{
		int size = 0;
		byte[] dot = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		int color = 0;
		
		/* locked operation */
		m_Lock.lock();

		/* Calculate byte length */
		int image_width = 0, image_height = 0, line_byte = 0;
		image_width = image.getWidth();
		image_height = image.getHeight();
		line_byte = ((image_height + 7) >> 3) << 3;

		for (int col = 0; col < image_width; col++)
		{
			for (int row = 0; row < image_height; row++)
			{
				color = image.getPixel(col, row);

				if (_getGreyLevel(color, 1) < 0x7F)
				{
					size = col * (line_byte >> 3) + (row >> 3);
					data[size] |= dot[row & 7];
				}
			}
		}
		
		/* Unlock Operation */
		m_Lock.unlock();

		return POS_SUCCESS;
	}

	/** 
	 * general printer commands [ESC & y c1 c2]
	 * <p>Define user-defined characters</p>
	 * @param y Model selection
	 * @param c Number of columns of each user-defined character
	 * @param nStartPos First character code
	 * @param nEndPos Last character code
	 * @param uImage Character images
	 * @return If successful, return POSCommand.POS_SUCCESS*/
	public int _textUserDefinedCharacterDefine(int y, int c, int nStartPos,
			int nEndPos, Bitmap[] uImage)
	{
		int width = 0, height = 0, nBytesNum = 0;
		int X = 0, Y = 0;
		int nReturn;
		byte[] DefineData = {};

		/* send command array */
		byte[] FontUserDefined = new byte[6];
		/* Initialize value */
		FontUserDefined[0] = 0x1B;
		FontUserDefined[1] = 0x26;

		LogManager.writeLog(LOG_TAG,
				"_textUserDefinedCharacterDefine---enter,parameter:"
						+ y + "--" + c + "--"
						+ nStartPos + "--" + nEndPos);

		/* Parameter detection [y] */
		if (y >= 1 && y <= 3)
		{
			/* Parameter detection [c] */
			if (c >= 1 && c <= 48)
			{
				/* Parameter detection [nStartPos] */
				if (nStartPos >= 32 && nStartPos <= 127)
				{
					/* Parameter detection [nEndPos] */
					if (nEndPos >= 32 && nEndPos <= 127
							&& nStartPos <= nEndPos)
					{
						/* Locked operation */
						m_Lock.lock();

						FontUserDefined[2] = (byte) y;
						FontUserDefined[3] = (byte) nStartPos;
						FontUserDefined[4] = (byte) nEndPos;
						FontUserDefined[5] = (byte) c;

						/* the header is sent without the last byte, which precedes each character's data */
						nReturn = WriteBuffer(FontUserDefined, 0, 5, WRITETIMEOUT);
						if (nReturn != 5)
						{
							/* Unlock Operation */
							m_Lock.unlock();
							return ERR_TEXT_FONT_USER_DEFINED;
						}
						int nLen = nEndPos - nStartPos + 1;
						for (int j = 0; j < nLen; j++)
						{
							width = uImage[j].getWidth();
							height = uImage[j].getHeight();
							height = ((height + 7) >> 3) << 3; // 1bit 行对齐
							X = width;
							Y = height >> 3;	// 每个像素点用1bit表示,每字节可以表示8个像素点

							// 单个字符的实际大小
							nBytesNum = X * Y;
							DefineData = new byte[nBytesNum];
							Arrays.fill(DefineData, (byte) 0);

							nReturn = WriteBuffer(FontUserDefined, 5, 1, WRITETIMEOUT);
							if (nReturn != 1)
							{
								/* Unlock Operation */
								m_Lock.unlock();
								return ERR_TEXT_FONT_USER_DEFINED;
							}

							/* Image conversion */
							nReturn = _imageFormatConvertToUserDefinedData(uImage[j], DefineData);
							if (nReturn != POS_SUCCESS)
							{
								/* Unlock Operation */
								m_Lock.unlock();
								return nReturn;
							}
							nReturn = WriteBuffer(DefineData, 0, DefineData.length, WRITETIMEOUT);
							if (nReturn != DefineData.length)
							{
								/* Unlock Operation */
								m_Lock.unlock();
								return ERR_TEXT_FONT_USER_DEFINED;
							}
						}

						LogManager.writeLog(LOG_TAG, "_textUserDefinedCharacterDefine---out,nReturn = " + POS_SUCCESS);
						/* Unlock Operation */
						m_Lock.unlock();
						return POS_SUCCESS;
					}
					else
						return ERR_PARAM;
				}
				else
					return ERR_PARAM;
			}
			else
				return ERR_PARAM;
		}
		else
			return ERR_PARAM;
	}

	/**
    * general printer commands. [ESC ? n]
	 * <p>Cancel a user-defined character</p>
	 * @param nCharCode User-defined character codes
	 * @return If successful, return POS_SUCCESS*/
	public int _textUserDefinedCharacterCancel(int nCharCode)
	{
		int nReturn;
		/* send command array */
		byte[] CancelFont = new byte[3];
		/* Initialize value */
		CancelFont[0] = 0x1B;
		CancelFont[1] = 0x3F;

		LogManager.writeLog(LOG_TAG,
				"_textUserDefinedCharacterCancel---enter,parameter:"
						+ nCharCode);

		/* Parameter detection [nCharCode] */
		if (nCharCode >= 32 && nCharCode <= 127)
		{
			CancelFont[2] = (byte) nCharCode;

			nReturn = WriteBuffer(CancelFont, 0, CancelFont.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_textUserDefinedCharacterCancel---out,nReturn = "
							+ nReturn);
			if (nReturn == CancelFont.length)
				return POS_SUCCESS;
			else
				return ERR_TEXT_FONT_USER_DEFINED_CANCEL;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_textUserDefinedCharacterCancel---parameter error,CharCode = "
							+ nCharCode);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS W_nL_nH]
	 * <p>Set print area width (Standard Mode)</p>
	 * @param nWidth plot width
	 * @return If successful, return POS_SUCCESS*/
	public int _standardModeSetPrintAreaWidth(int nWidth)
	{
		int nReturn;
		/* send command array */
		byte[] PrintAreaLimit = new byte[4];
		/* Initialize value  */
		PrintAreaLimit[0] = 0x1D;
		PrintAreaLimit[1] = 0x57;

		LogManager.writeLog(LOG_TAG,
				"_standardModeSetPrintAreaWidth---enter,parameter:"
						+ nWidth);

		/* Parameter detection [nWidth] */
		if ((nWidth >= 0) && (nWidth <= 65535))
		{
			PrintAreaLimit[2] = (byte) (nWidth % 256);
			PrintAreaLimit[3] = (byte) (nWidth / 256);

			nReturn = WriteBuffer(PrintAreaLimit, 0, PrintAreaLimit.length,
					WRITETIMEOUT);
			LogManager
					.writeLog(LOG_TAG,
							"_standardModeSetPrintAreaWidth---out,nReturn = "
									+ nReturn);
			if (nReturn == PrintAreaLimit.length)
				return POS_SUCCESS;
			else
				return ERR_STANDARD_MODE_SET_PRINTAREA_WIDTH;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_standardModeSetPrintAreaWidth---parameter error,Width = "
									+ nWidth);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS L_nL_nH]
	 * <p>Set left margins (standard mode)</p>
	 * @param nLeftMargin left margin
	 * @return If successful, return POS_SUCCESS*/
	public int _standardModeSeLeftMargin(int nLeftMargin)
	{
		int nReturn;
		/* send command array  */
		byte[] LeftMargin = new byte[4];
		/* Initialize value */
		LeftMargin[0] = 0x1D;
		LeftMargin[1] = 0x4C;

		LogManager.writeLog(LOG_TAG,
				"_standardModeSeLeftMargin---enter,parameter:"
						+ nLeftMargin);

		/* Parameter detection [nLeftMargin] */
		if ((nLeftMargin >= 0) && (nLeftMargin <= 65535))
		{
			LeftMargin[2] = (byte) (nLeftMargin % 256);
			LeftMargin[3] = (byte) (nLeftMargin / 256);

			nReturn = WriteBuffer(LeftMargin, 0, LeftMargin.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_standardModeSeLeftMargin---out,nReturn = " + nReturn);
			if (nReturn == LeftMargin.length)
				return POS_SUCCESS;
			else
				return ERR_STANDARD_MODE_SET_LEFT_MARGIN;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_standardModeSeLeftMargin---parameter error,LeftMargin = "
							+ nLeftMargin);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC $ nL nH] or [ESC \ nL nH]
	 * <p> Set the absolute horizontal starting position (nMode 0) or the relative one (other values). </P>
	 * @param nMode Mode
	 * @param nDistance Distance
	 * @return If successful, return POS_SUCCESS*/
	public int _standardModeSetHorStartingPosition(int nMode, int nDistance)
	{
		int nLow, nHigh, nReturn;
		byte[] HorStartingPosition = null;

		LogManager.writeLog(LOG_TAG,
				"_standardModeSetHorStartingPosition---enter,parameter:"
						+ nMode + "--" + nDistance);

		/* Parameter acceptability detection [nDistance] */
		if ((nDistance >= 0) && (nDistance <= 65535))
		{
			/* byte cutting */
			nHigh = nDistance / 256;
			nLow = nDistance % 256;

			HorStartingPosition = new byte[4];
			Arrays.fill(HorStartingPosition, (byte) 0);

			/* Initialize value */
			HorStartingPosition[0] = 0x1B;
			HorStartingPosition[1] = 0x00;

			/* Low byte value */
			HorStartingPosition[2] = (byte) nLow;

			/* High byte value */
			HorStartingPosition[3] = (byte) nHigh;

			if (nMode == 0)
			{
				HorStartingPosition[1] = 0x24;
			}
			else
			{
				HorStartingPosition[1] = 0x5C;
			}

			nReturn = WriteBuffer(HorStartingPosition, 0,
					HorStartingPosition.length, WRITETIMEOUT);
			LogManager
					.writeLog(LOG_TAG,
							"_standardModeSetHorStartingPosition---out,nReturn ="
									+ nReturn);
			if (nReturn == HorStartingPosition.length)
				return POS_SUCCESS;
			else
				return ERR_STANDARD_MODE_SET_HORIZONTAL_STARTING_POSITION;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_standardModeSetHorStartingPosition---parameter error,Distance ="
									+ nDistance);
			return ERR_PROCESSING;
		}
	}

	/**
	 * general printer commands [GS $ nL nH] or [GS \ nL nH]
	 * <p>Set the absolute (nMode 0) or relative (nMode 1) vertical starting position in page mode</p>
	 * @param nMode Mode
	 * @param nDistance Distance
	 * @return If successful, return POS_SUCCESS*/
	public int _pageModeSetVerStartingPosition(int nMode, int nDistance)
	{
		int nLow, nHigh, nReturn;
		byte[] VerStartingPosition = null;

		LogManager.writeLog(LOG_TAG,
				"_pageModeSetVerStartingPosition---enter,parameter:"
						+ nMode + "--" + nDistance);

		/* Parameter detection [nMode] */
		if ((nDistance >= 0) && (nDistance <= 65535) && (nMode >= 0)
				&& (nMode <= 1))
		{
			/* byte cutting */
			nHigh = nDistance / 256;
			nLow = nDistance % 256;

			VerStartingPosition = new byte[4];
			Arrays.fill(VerStartingPosition, (byte) 0);

			/* Initialize value */
			VerStartingPosition[0] = 0x1D;
			VerStartingPosition[1] = 0x00;

			/* Low byte value */
			VerStartingPosition[2] = (byte) nLow;

			/* High byte value */
			VerStartingPosition[3] = (byte) nHigh;

			if (nMode == 0)
			{
				/* absolute */
				VerStartingPosition[1] = 0x24;
			}
			else
			{
				/* relative */
				VerStartingPosition[1] = 0x5C;
			}

			/* Write operation */
			nReturn = WriteBuffer(VerStartingPosition, 0,
					VerStartingPosition.length, WRITETIMEOUT);
			LogManager
					.writeLog(LOG_TAG,
							"_pageModeSetVerStartingPosition---out,nReturn = "
									+ nReturn);
			if (nReturn == VerStartingPosition.length)
				return POS_SUCCESS;
			else
				return ERR_PAGE_MODE_SET_VERTICAL_STARTING_POSITION;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_pageModeSetVerStartingPosition---parameter error,nDistance ="
									+ nDistance);
			return ERR_PARAM;
		}
	}

	/**
	 * general printer commands [ESC W_xL_xH_yL_yH_dxL_dxH_dyL_dyH]
	 * <p>Set print areas in page mode</p>
	 * @param nOrgX Horizontal origin
	 * @param nOrgY Vertical origin
	 * @param nWidth Print area width
	 * @param nHeight Print area height
	 * @return If successful, return POS_SUCCESS*/
	public int _pageModeSetPrintArea(int nOrgX, int nOrgY, int nWidth,
			int nHeight)
	{
		int nReturn;
		/* send command array */
		byte[] SetPrintArea = new byte[10];
		/* Initialize value */
		SetPrintArea[0] = 0x1B;
		SetPrintArea[1] = 0x57;

		LogManager
				.writeLog(LOG_TAG,
						"_pageModeSetPrintArea---enter,parameter:nOrgx"
								+ nOrgX + "nOrgy" + nOrgY + "nWidth" + nWidth
								+ "nHeight" + nHeight);

		/* Parameter detection */
		if (nOrgX >= 0 && nOrgX <= 65535 && nOrgY >= 0 && nOrgY <= 65535
				&& nWidth >= 0 && nWidth <= 65535 && nHeight >= 0
				&& nHeight <= 65535)
		{
			int nxH, nxL, nyH, nyL, ndxH, ndxL, ndyH, ndyL;

			/* byte cutting */
			nxH = nOrgX / 256;
			nxL = nOrgX % 256;
			nyH = nOrgY / 256;
			nyL = nOrgY % 256;
			ndxH = nWidth / 256;
			ndxL = nWidth % 256;
			ndyH = nHeight / 256;
			ndyL = nHeight % 256;

			/* Low and high byte values */
			SetPrintArea[2] = (byte) nxL;
			SetPrintArea[3] = (byte) nxH;
			SetPrintArea[4] = (byte) nyL;
			SetPrintArea[5] = (byte) nyH;
			SetPrintArea[6] = (byte) ndxL;
			SetPrintArea[7] = (byte) ndxH;
			SetPrintArea[8] = (byte) ndyL;
			SetPrintArea[9] = (byte) ndyH;

			/* Write operation */
			nReturn = WriteBuffer(SetPrintArea, 0, SetPrintArea.length,
					WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_pageModeSetPrintArea---out,nReturn = " + nReturn);
			if (nReturn == SetPrintArea.length)
				return POS_SUCCESS;
			else
				return ERR_PAGE_MODE_SET_PRINT_AREA;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_pageModeSetPrintArea---enter,parameter:nOrgx"
									+ nOrgX + "nOrgy" + nOrgY + "nWidth"
									+ nWidth + "nHeight" + nHeight);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC T_n]
	 * <p>Set print direction in page mode</p>
	 * @param nDirection Print direction
	 * @return If successful, return POS_SUCCESS*/
	public int _pageModeSetPrintDirection(int nDirection)
	{
		int nReturn;

		/* send command array */
		byte[] SetPrintDirection = new byte[3];
		/* Initialize value  */
		SetPrintDirection[0] = 0x1B;
		SetPrintDirection[1] = 0x54;

		LogManager.writeLog(LOG_TAG,
				"_pageModeSetPrintDirection---enter,parameter:"
						+ nDirection);

		/* Parameter detection [nDirection] */
		if (nDirection >= 0 && nDirection <= 3)
		{
			SetPrintDirection[2] = (byte) nDirection;

			nReturn = WriteBuffer(SetPrintDirection, 0,
					SetPrintDirection.length, WRITETIMEOUT);
			LogManager
					.writeLog(LOG_TAG,
							"_pageModeSetPrintDirection---out,nReturn = "
									+ nReturn);
			if (nReturn == SetPrintDirection.length)
				return POS_SUCCESS;
			else
				return ERR_PAGE_MODE_SET_PRINT_DIRECTION;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_pageModeSetPrintDirection---parameter error,Direction = "
									+ nDirection);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [ESC FF]
	 * <p>Prints all data in a page</p>
	 * @return If successful, return POS_SUCCESS*/
	public int _pageModePrint()
	{
		int nReturn;

		/* send command array */
		byte[] bufData = new byte[2];
		/* Initialize value  */
		bufData[0] = 0x1B;
		bufData[1] = 0x0C;

		LogManager.writeLog(LOG_TAG, "_pageModePrint---enter");
		nReturn = WriteBuffer(bufData, 0, bufData.length, WRITETIMEOUT);
		LogManager
				.writeLog(LOG_TAG, "_pageModePrint---out,nReturn = " + nReturn);
		if (nReturn == bufData.length)
			return POS_SUCCESS;
		else
			return ERR_PAGE_MODE_PRINT;
	}

	/** 
	 * general printer commands [CAN]
	 * <p>Clear data in the page buffer</p>
	 * @return If successful, return POS_SUCCESS*/
	public int _pageModeClearBuffer()
	{
		LogManager.writeLog(LOG_TAG, "_pageModeClearBuffer---enter");

		byte[] Buf = new byte[1];
		Arrays.fill(Buf, (byte) 0);
		Buf[0] = 0x18;

		int nReturn = WriteBuffer(Buf, 0, Buf.length, WRITETIMEOUT);
		LogManager.writeLog(LOG_TAG,
				"_pageModeClearBuffer---out,nReturn =" + nReturn);
		if (nReturn == Buf.length)
			return POS_SUCCESS;
		else
			return ERR_PAGE_MODE_CLEAR_BUFFER;
	}

	/** 
	 * general printer commands [GS w_n]
	 * <p>choose module width</p>
	 * @param nModuleWidth Module width
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodeSetModuleWidth(int nModuleWidth)
	{
		int nReturn;
		/* send command array */
		byte[] ModuleWidth = new byte[3];
		/* Initialize value  */
		ModuleWidth[0] = 0x1D;
		ModuleWidth[1] = 0x77;

		LogManager.writeLog(LOG_TAG,
				"_barcodeSetModuleWidth---enter,parameter:"
						+ nModuleWidth);

		/* Parameter detection [nModuleWidth] */
		if (nModuleWidth >= 2 && nModuleWidth <= 6)
		{
			ModuleWidth[2] = (byte) nModuleWidth;
			nReturn = WriteBuffer(ModuleWidth, 0, ModuleWidth.length,
					WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG, "_barcodeSetModuleWidth---out,nReturn = "+ nReturn);
			if (nReturn == ModuleWidth.length)
				return POS_SUCCESS;
			else
				return ERR_BARCODE_SELECT_MODULE_WIDTH;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_barcodeSetModuleWidth---parameter error,ModuleWidth = "
							+ nModuleWidth);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS h_n]
	 * <p>Set bar code height</p>
	 * @param nModuleHeight Bar code height
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodeSelectBarcodeHeight(int nModuleHeight)
	{
		int nReturn;

		/* send command array */
		byte[] Height = new byte[3];
		/* Initialize value  */
		Height[0] = 0x1D;
		Height[1] = 0x68;

		LogManager.writeLog(LOG_TAG,
				"_barcodeSelectBarcodeHeight---enter,parameter:"
						+ nModuleHeight);

		/* Parameter detection [nModuleHeight] */
		if (nModuleHeight >= 0 && nModuleHeight <= 255)
		{
			Height[2] = (byte) nModuleHeight;

			nReturn = WriteBuffer(Height, 0, Height.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_barcodeSelectBarcodeHeight---out,nReturn ="
							+ nReturn);
			if (nReturn == Height.length)
				return POS_SUCCESS;
			else
				return ERR_BARCODE_SELECT_BARCODE_HEIGHT;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_barcodeSelectBarcodeHeight---parameter error,BarcodeHeight ="
							+ nModuleHeight);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS f_n]
	 * <p>choose character format for hri </p>
	 * @param nHriFontType Character format
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodeSelectHriFontType(int nHriFontType)
	{
		byte[] FontType = null;
		int nReturn;

		LogManager.writeLog(LOG_TAG,
				"_barcodeSelectHriFontType---enter,parameter:"
						+ nHriFontType);

		/* Parameter detection [nHriFontType] */
		if (nHriFontType == 0 || nHriFontType == 1)
		{
			/* send command array */
			FontType = new byte[3];
			FontType[0] = 0x1D;
			FontType[1] = 0x66;

			FontType[2] = (byte) nHriFontType;
			nReturn = WriteBuffer(FontType, 0, FontType.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_barcodeSelectHriFontType---out,nReturn =" + nReturn);
			/* check return value */
			if (nReturn == FontType.length)
				return POS_SUCCESS;
			else
				return ERR_BARCODE_SELECT_HRI_FONT_TYPE;
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_barcodeSelectHriFontType---parameter error,HriFontType = "
									+ nHriFontType);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS H_n]
	 * <p>set location for hri characters printing</p>
	 * @param nPosition position
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodeSetHriFontPosition(int nPosition)
	{
		int nReturn;

		/* send command array */
		byte[] Position = new byte[3];
		/* Initialize value  */
		Position[0] = 0x1D;
		Position[1] = 0x48;

		LogManager.writeLog(LOG_TAG,
				"_barcodeSetHriFontPosition---enter,parameter:"
						+ nPosition);

		/* Parameter detection [nPosition] */
		if (nPosition >= 0 && nPosition <= 3)
		{
			Position[2] = (byte) nPosition;

			nReturn = WriteBuffer(Position, 0, Position.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG,
					"_barcodeSetHriFontPosition---out,nReturn = "
							+ nReturn);
			if (nReturn == Position.length)
			{
				return POS_SUCCESS;
			}
			else
			{
				return ERR_BARCODE_SELECT_HRI_FONT_POSITION;
			}
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_barcodeSetHriFontPosition---parameter error,Position ="
									+ nPosition);
			return ERR_PARAM;
		}
	}

	/**
	 * general printer commands [GS o 0 n m t]
	 * <p>set QR code parameters</p>
	 * @param nElementWidth Encoded form size
	 * @param nErrLevel Error correction level
	 * @param nTypeNum Serial number code form
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrintQR(int nElementWidth, int nErrLevel, int nTypeNum)
	{
		int nReturn;

		/* send command array */
		byte[] QrcodeParam = new byte[6];
		/* Initialize value  */
		QrcodeParam[0] = 0x1D;
		QrcodeParam[1] = 0x6F;
		QrcodeParam[2] = 0x00;

		LogManager.writeLog(LOG_TAG,
				"_barcodePrintQR---enter,parameter:" + nElementWidth + "--"
						+ nErrLevel + "--" + nTypeNum);

		/* Parameter detection [nElementWidth] */
		if (nElementWidth >= 1 && nElementWidth <= 10)
		{
			/* Parameter detection [nErrLevel] */
			if (nErrLevel >= 1 && nErrLevel <= 2)
			{
				/* Parameter detection [nTypeNum] */
				if (nTypeNum >= 0 && nTypeNum <= 1)
				{
					QrcodeParam[3] = (byte) nElementWidth;
					QrcodeParam[4] = (byte) nTypeNum;
					QrcodeParam[5] = (byte) nErrLevel;

					nReturn = WriteBuffer(QrcodeParam, 0, QrcodeParam.length,
							WRITETIMEOUT);
					LogManager.writeLog(LOG_TAG,
							"_barcodePrintQR---out,nReturn = " + nReturn);
					/* check return value */
					if (nReturn == QrcodeParam.length)
					{
						return POS_SUCCESS;
					}
					else
					{
						return ERR_BARCODE_QR_SET_PARAM;
					}
				}
				else
				{
					LogManager.writeLog(LOG_TAG,
							"POSSBarcodeQR---parameter error,LanguageMode =" + nTypeNum);

					return ERR_PROCESSING;
				}
			}
			else
			{
				LogManager.writeLog(LOG_TAG,
						"POSSBarcodeQR---parameter error,SymbolType = "
								+ nErrLevel);
				return ERR_PROCESSING;
			}
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"POSSBarcodeQR---parameter error,BasicElementWidth =" + nElementWidth);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS q_n]
	 * <p>PDF417 error correction grade</p>
	 * @param nErrCorrection Error correction level
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrintPDF417CorrectionGrade(int nErrCorrection)
	{
		int nReturn;

		/* send command array */
		byte[] CorrectionGrade = new byte[3];
		/* Initialize value  */
		CorrectionGrade[0] = 0x1D;
		CorrectionGrade[1] = 0x71;

		LogManager.writeLog(LOG_TAG,
				"_barcodePrintPDF417CorrectionGrade---enter,parameter:"
						+ nErrCorrection);

		/* Parameter detection [nErrCorrection] */
		if (nErrCorrection >= 0 && nErrCorrection <= 8)
		{
			CorrectionGrade[2] = (byte) nErrCorrection;

			nReturn = WriteBuffer(CorrectionGrade, 0, CorrectionGrade.length,
					WRITETIMEOUT);
			LogManager
					.writeLog(LOG_TAG,
							"_barcodePrintPDF417CorrectionGrade---out,nReturn = "
									+ nReturn);
			if (nReturn == CorrectionGrade.length)
			{
				return POS_SUCCESS;
			}
			else
			{
				return ERR_BARCODE_PDF417_SELECT_CORRECTION_GRADE;
			}
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_barcodePrintPDF417CorrectionGrade---parameter error,CorrectionGrade ="
									+ nErrCorrection);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS p]
	 * <p>PDF417 size parameters</p>
	 * @param nAppearanceRatio Appearance ratio (height)
	 * @param nAppearanceRatioHeight Appearance ratio (width)
	 * @param nRowNumber Number of rows
	 * @param nColumnNumber Number of columns
	 * @param nXs The numerical value of the X-dimension
	 * @param nLineHeight Line height
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrintPDF417(int nAppearanceRatio, int nAppearanceRatioHeight,
			int nRowNumber, int nColumnNumber, int nXs, int nLineHeight)
	{
		int nReturn;
		byte[] PDF417Param = null;

		LogManager
				.writeLog(LOG_TAG,
						"_barcodePrintPDF417---enter,parameter:"
								+ ";AppearanceToHeight:" + nAppearanceRatio
								+ ";AppearanceToWidth:" + nAppearanceRatioHeight
								+ "RowsNumber:" + nRowNumber
								+ ";ColumnsNumber:" + nColumnNumber
								+ ";Xsize:" + nXs + ";LineHeight:" + nLineHeight);

		/* Parameter detection [nRowNumber] */
		if (nRowNumber >= 3 && nRowNumber <= 90)
		{
			/* Parameter detection [nColumnNumber] */
			if (nColumnNumber >= 1 && nColumnNumber <= 30)
			{
				/* Parameter detection [nAppearanceRatio] */
				if (nAppearanceRatio >= 1 && nAppearanceRatio <= 10)
				{
					/* Parameter detection [nAppearanceRatioHeight] */
					if (nAppearanceRatioHeight >= 1
							&& nAppearanceRatioHeight <= 100)
					{
						/* Parameter detection [nXs] */
						if (nXs >= 1 && nXs <= 7)
						{
							/* Parameter detection [nLineHeight] */
							if (nLineHeight >= 2 && nLineHeight <= 25)
							{
								/* send command array  */
								PDF417Param = new byte[8];
								Arrays.fill(PDF417Param, (byte) 0);
								/* Initialize value */
								PDF417Param[0] = 0x1D;
								PDF417Param[1] = 0x70;

								PDF417Param[2] = (byte) nAppearanceRatio;
								PDF417Param[3] = (byte) nAppearanceRatioHeight;
								PDF417Param[4] = (byte) nRowNumber;
								PDF417Param[5] = (byte) nColumnNumber;
								PDF417Param[6] = (byte) nXs;
								PDF417Param[7] = (byte) nLineHeight;

								nReturn = WriteBuffer(PDF417Param, 0,
										PDF417Param.length, WRITETIMEOUT);

								LogManager
										.writeLog(LOG_TAG,
												"_barcodePrintPDF417---out,nReturn = "
														+ nReturn);
								/* check return value */
								if (nReturn == PDF417Param.length)
								{
									return POS_SUCCESS;
								}
								else
								{
									return ERR_BARCODE_PDF417_SET_SIZE;
								}
							}
							else
							{
								LogManager
										.writeLog(
												LOG_TAG,
												"_barcodePrintPDF417---error,parameter:"
														+ ";AppearanceToHeight:"
														+ nAppearanceRatio
														+ ";AppearanceToWidth:"
														+ nAppearanceRatioHeight
														+ "RowsNumber:"
														+ nRowNumber
														+ ";ColumnsNumber:"
														+ nColumnNumber
														+ ";Xsize:" + nXs + ";LineHeight:"
														+ nLineHeight);
								return ERR_PARAM;
							}
						}
						else
						{
							LogManager
									.writeLog(
											LOG_TAG,
											"_barcodePrintPDF417---error,parameter:"
													+ ";AppearanceToHeight:"
													+ nAppearanceRatio
													+ ";AppearanceToWidth:"
													+ nAppearanceRatioHeight
													+ "RowsNumber:"
													+ nRowNumber
													+ ";ColumnsNumber:"
													+ nColumnNumber + ";Xsize:"
													+ nXs + ";LineHeight:" + nLineHeight);
							return ERR_PARAM;
						}
					}
					else
					{
						LogManager
								.writeLog(
										LOG_TAG,
										"_barcodePrintPDF417---error,parameter:"
												+ ";AppearanceToHeight:"
												+ nAppearanceRatio
												+ ";AppearanceToWidth:"
												+ nAppearanceRatioHeight
												+ "RowsNumber:"
												+ nRowNumber
												+ ";ColumnsNumber:"
												+ nColumnNumber
												+ ";Xsize:" + nXs
												+ ";LineHeight:" + nLineHeight);
						return ERR_PARAM;
					}
				}
				else
				{
					LogManager
							.writeLog(
									LOG_TAG,
									"_barcodePrintPDF417---error,parameter:"
											+ ";AppearanceToHeight:"
											+ nAppearanceRatio
											+ ";AppearanceToWidth:"
											+ nAppearanceRatioHeight
											+ "RowsNumber:"
											+ nRowNumber
											+ ";ColumnsNumber:"
											+ nColumnNumber
											+ ";Xsize:"
											+ nXs + ";LineHeight:" + nLineHeight);
					return ERR_PARAM;
				}
			}
			else
			{
				LogManager
						.writeLog(
								LOG_TAG,
								"_barcodePrintPDF417---error,parameter:"
										+ ";AppearanceToHeight:"
										+ nAppearanceRatio
										+ ";AppearanceToWidth:"
										+ nAppearanceRatioHeight
										+ "RowsNumber:"
										+ nRowNumber
										+ ";ColumnsNumber:"
										+ nColumnNumber
										+ ";Xsize:"
										+ nXs
										+ ";LineHeight:" + nLineHeight);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager
					.writeLog(
							LOG_TAG,
							"_barcodePrintPDF417---error,parameter:"
									+ ";AppearanceToHeight:"
									+ nAppearanceRatio
									+ ";AppearanceToWidth:"
									+ nAppearanceRatioHeight
									+ "RowsNumber:"
									+ nRowNumber
									+ ";ColumnsNumber:"
									+ nColumnNumber
									+ ";Xsize:"
									+ nXs
									+ ";LineHeight:" + nLineHeight);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS k_m_n]
	 * <p>printing one-dimensional code</p>
	 * @param nBarcodeType Barcode type
	 * @param nBarcodeLength Bar code length
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrint1Dimension(int nBarcodeType, int nBarcodeLength)
	{
		int nReturn;
		/* send command array */
		byte[] Barcode1D = new byte[4];
		/* Initialize value */
		Barcode1D[0] = 0x1D;
		Barcode1D[1] = 0x6B;

		LogManager.writeLog(LOG_TAG,
				"_barcodePrintDimension---enter,parameter:"
						+ nBarcodeType + "--" + nBarcodeLength);

		/* Parameter detection [nBarcodeType] */
		if (nBarcodeType >= 0x41 && nBarcodeType <= 0x49)
		{
			/* Parameter detection [ barcode length ] */
			if (nBarcodeLength >= 0)
			{
				/* Initialize value  */
				Barcode1D[2] = (byte) nBarcodeType;
				Barcode1D[3] = (byte) nBarcodeLength;

				nReturn = WriteBuffer(Barcode1D, 0, Barcode1D.length,
						WRITETIMEOUT);
				LogManager.writeLog(LOG_TAG,
						"_barcodePrintDimension---out,nReturn = " + nReturn);
				if (nReturn == Barcode1D.length)
					return POS_SUCCESS;
				else
					return ERR_BARCODE_PRINT_1D;
			}
			else
			{
				LogManager
						.writeLog(LOG_TAG,
								"_barcodePrintDimension---parameter error,BarcodeType ="
										+ nBarcodeType + ",DataLength=" + nBarcodeLength);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_barcodePrintDimension---parameter error,BarcodeType ="
									+ nBarcodeType + ",DataLength=" + nBarcodeLength);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS k_m_n]
	 * <p>print 2D code </p>
	 * @param nBarcodeType Barcode type
	 * @param nBarcodeLength Bar code length
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrint2Dimension(int nBarcodeType, int nBarcodeLength)
	{
		int nReturn;
		/* send command array */
		byte[] Barcode2D = new byte[4];
		/* Initialize value */
		Barcode2D[0] = 0x1D;
		Barcode2D[1] = 0x6B;

		LogManager.writeLog(LOG_TAG,
				"_barcodePrintDimension---enter,parameter:"
						+ nBarcodeType + "--" + nBarcodeLength);

		/* Parameter detection [nBarcodeType] */
		if (nBarcodeType >= 0x4B && nBarcodeType <= 0x4E)
		{
			/* Parameter detection [ barcode length ] */
			if (nBarcodeLength >= 0)
			{
				/* Initialize value  */
				Barcode2D[2] = (byte) nBarcodeType;
				Barcode2D[3] = (byte) nBarcodeLength;

				nReturn = WriteBuffer(Barcode2D, 0, Barcode2D.length,
						WRITETIMEOUT);
				LogManager.writeLog(LOG_TAG,
						"_barcodePrintDimension---out,nReturn = " + nReturn);
				if (nReturn == Barcode2D.length)
					return POS_SUCCESS;
				else
					return ERR_BARCODE_PRINT_2D;
			}
			else
			{
				LogManager
						.writeLog(LOG_TAG,
								"_barcodePrintDimension---parameter error,BarcodeType ="
										+ nBarcodeType + ",DataLength=" + nBarcodeLength);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_barcodePrintDimension---parameter error,BarcodeType ="
									+ nBarcodeType + ",DataLength=" + nBarcodeLength);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands [GS s]
	 * <p>printing GS 1 DataBar one dimension bar code</p>
	 * @param nType Barcode type
	 * @param nLinearModule Linear elements width
	 * @param nLinearSegment Line length largest
	 * @param nStackedSegment The longest overlay
	 * @param nStackedRow The overlay covers the top
	 * @param nHeight Bar code height
	 * @param nExpansionDirection The direction in which the extension
	 * @param nExpChar Extension character
	 * @return If successful, return POS_SUCCESS*/
	public int _barcodePrintGS1DataBar1Dimension(int nType, int nLinearModule,
			int nLinearSegment, int nStackedSegment, int nStackedRow,
			int nHeight, int nExpansionDirection, int nExpChar)
	{
		int nReturn;
		byte[] GS1DataBar = null;

		LogManager.writeLog(LOG_TAG,
				"_barcodePrintGS1DataBar1Dimension---enter,parameter:"
						+ nType + "--" + nLinearModule
						+ nLinearSegment + "--" + nStackedSegment
						+ "--" + nStackedRow + "--"
						+ nHeight + "--" + nExpansionDirection + "--"
						+ nExpChar);

		/* parameter detection [ nType ] */
		if (nType >= 1 && nType <= 7)
		{
			/* parameter detection [ nLinearModule ] */
			if (nLinearModule >= 1 && nLinearModule <= 6)
			{
				/* parameter detection [ nLinearSegment ] */
				if (nLinearSegment >= 2 && nLinearSegment <= 250)
				{
					/* parameter detection [ nStackedSegment ] */
					if (nStackedSegment >= 1 && nStackedSegment <= 10)
					{
						/* Parameter detection [nStackedRow] */
						if (nStackedRow >= 1 && nStackedRow <= 10)
						{
							/* Parameter detection [nHeight] */
							if (nHeight >= 2 && nHeight <= 20)
							{
								/* Parameter detection  [ nExpansionDirection ] */
								if (nExpansionDirection >= 1
										&& nExpansionDirection <= 4)
								{
									/* Parameter detection [nExpChar] */
									if (nExpChar >= 0 && nExpChar <= 1)
									{
										GS1DataBar = new byte[10];
										Arrays.fill(GS1DataBar, (byte) 0);

										GS1DataBar[0] = 0x1D;
										GS1DataBar[1] = 0x73;
										GS1DataBar[2] = (byte) nType;
										GS1DataBar[3] = (byte) nLinearModule;
										GS1DataBar[4] = (byte) nLinearSegment;
										GS1DataBar[5] = (byte) nHeight;
										GS1DataBar[6] = (byte) nStackedRow;
										GS1DataBar[7] = (byte) nStackedSegment;
										GS1DataBar[8] = (byte) nExpansionDirection;
										GS1DataBar[9] = (byte) nExpChar;

										nReturn = WriteBuffer(GS1DataBar, 0,
												GS1DataBar.length, WRITETIMEOUT);
										LogManager
												.writeLog(LOG_TAG,
														"_barcodePrintGS1DataBar1Dimension---out,nReturn = "
																+ nReturn);
										if (nReturn == GS1DataBar.length)
											return POS_SUCCESS;
										else
											return ERR_BARCODE_GS1DATABAR_SET_PARAM;
									}
									else
									{
										LogManager
												.writeLog(
														LOG_TAG,
														"_barcodePrintGS1DataBar1Dimension---error,parameter:"
																+ nType
																+ "--"
																+ nLinearModule
																+ nLinearSegment
																+ "--"
																+ nStackedSegment
																+ "--"
																+ nStackedRow
																+ "--"
																+ nHeight
																+ "--"
																+ nExpansionDirection
																+ "--"
																+ nExpChar);
										return ERR_PARAM;
									}
								}
								else
								{
									LogManager
											.writeLog(
													LOG_TAG,
													"_barcodePrintGS1DataBar1Dimension---error,parameter:"
															+ nType
															+ "--"
															+ nLinearModule
															+ nLinearSegment
															+ "--"
															+ nStackedSegment
															+ "--"
															+ nStackedRow
															+ "--"
															+ nHeight
															+ "--"
															+ nExpansionDirection
															+ "--"
															+ nExpChar);
									return ERR_PARAM;
								}
							}
							else
							{
								LogManager
										.writeLog(
												LOG_TAG,
												"_barcodePrintGS1DataBar1Dimension---error,parameter:"
														+ nType
														+ "--"
														+ nLinearModule
														+ nLinearSegment
														+ "--"
														+ nStackedSegment
														+ "--"
														+ nStackedRow
														+ "--"
														+ nHeight
														+ "--"
														+ nExpansionDirection
														+ "--"
														+ nExpChar);
								return ERR_PARAM;
							}
						}
						else
						{
							LogManager
									.writeLog(
											LOG_TAG,
											"_barcodePrintGS1DataBar1Dimension---error,parameter:"
													+ nType
													+ "--"
													+ nLinearModule
													+ nLinearSegment
													+ "--"
													+ nStackedSegment
													+ "--"
													+ nStackedRow
													+ "--"
													+ nHeight
													+ "--"
													+ nExpansionDirection
													+ "--" + nExpChar);
							return ERR_PARAM;
						}
					}
					else
					{
						LogManager.writeLog(LOG_TAG,
								"_barcodePrintGS1DataBar1Dimension---error,parameter:"
										+ nType + "--"
										+ nLinearModule
										+ nLinearSegment + "--"
										+ nStackedSegment + "--"
										+ nStackedRow + "--"
										+ nHeight + "--"
										+ nExpansionDirection + "--"
										+ nExpChar);
						return ERR_PARAM;
					}
				}
				else
				{
					LogManager.writeLog(LOG_TAG,
							"_barcodePrintGS1DataBar1Dimension---error,parameter:"
									+ nType + "--"
									+ nLinearModule
									+ nLinearSegment + "--"
									+ nStackedSegment + "--"
									+ nStackedRow + "--"
									+ nHeight + "--"
									+ nExpansionDirection + "--"
									+ nExpChar);
					return ERR_PARAM;
				}
			}
			else
			{
				LogManager.writeLog(LOG_TAG,
						"_barcodePrintGS1DataBar1Dimension---error,parameter:"
								+ nType + "--"
								+ nLinearModule
								+ nLinearSegment + "--"
								+ nStackedSegment + "--"
								+ nStackedRow + "--" + nHeight
								+ "--" + nExpansionDirection + "--"
								+ nExpChar);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_barcodePrintGS1DataBar1Dimension---error,parameter:"
							+ nType + "--"
							+ nLinearModule
							+ nLinearSegment + "--"
							+ nStackedSegment + "--"
							+ nStackedRow + "--" + nHeight + "--"
							+ nExpansionDirection + "--" + nExpChar);
			return ERR_PARAM;
		}
	}

	/**
	 *gets the gray level of a single pixel
	 * @param color rgb value
	 * @param nDegree scale factor applied to the grey level
	 * @return grey level, at most 255*/
	public int _getGreyLevel(int color, float nDegree)
	{
		float gray = 0;
		int red = (color >> 16) & 0x00FF;
		int green = (color >> 8) & 0x0000FF;
		int blue = (color) & 0x000000FF;
		gray = red + green + blue;
		/* average of the three channels, scaled */
		int result = (int) (gray / 3 * nDegree);

		if (result > 0xFF)
			result = 0xFF;

		return result;
	}

	/**
	 * Scaling Bitmap images, maintain the complete aspect ratio to automatically varying height
	 * 
	 * @param oldbitmap
	 *            Input image
	 * @param newWidth
	 *            Scaling the image to fixed width
	 * 
	 * @return If successful, return Bitmap
	 */
	public Bitmap _scaleImage(Bitmap oldbitmap, int newWidth)
	{
		int oldWidth = oldbitmap.getWidth();
		
		int newHeight = oldbitmap.getHeight() * newWidth / oldWidth;
		
		return Bitmap.createScaledBitmap(oldbitmap, newWidth, newHeight, false);
	}

	/**
	 * Scales the image down to the print area width when it is wider, keeping the aspect ratio
	 * 
	 * @param image
	 *            Bitmap original image
	 * @param nPrintAreaWidth
	 *            Maximum print width
	 * 
	 * @return If successful, return Bitmap instance
	 */
	public Bitmap _imageInitWithUIImage(Bitmap image, int nPrintAreaWidth)
	{
		int image_width = 0;
		m_Lock.lock();
		image_width = image.getWidth();
		Bitmap scale_image = null;
		LogManager
				.writeLog(
						LOG_TAG,
						"_imageInitWithUIImage---enter,parameter:PrintAreaWidth="
								+ nPrintAreaWidth
								+ "--image.getWidth()=" + image.getWidth());
		if (image_width > nPrintAreaWidth && nPrintAreaWidth != 0)
		{
			image_width = nPrintAreaWidth;
			int image_height = (int) ((double) image.getHeight() * (float) image_width / image.getWidth());
			scale_image = Bitmap.createScaledBitmap(image, image_width, image_height,
					false);
			LogManager.writeLog(LOG_TAG, "_imageInitWithUIImage---out,scale_image");
			/* Unlock Operation */
			m_Lock.unlock();
			return scale_image;
		}
		/* Unlock Operation */
		m_Lock.unlock();
		LogManager.writeLog(LOG_TAG, "_imageInitWithUIImage---out,image");
		return Bitmap.createScaledBitmap(image, image.getWidth(), image.getHeight(),
				false);
	}

	/** 
	 * general printer commands 
	 * <p>Convert Bitmap image to a specified byte stream for downloading to printer</p>
	 * @param image
	 * @param uImageF data stream data information
	 * @return If successful, return POS_SUCCESS, ERR_PARAM if image is null*/
	public int _imageFormatConvertForDownload(Bitmap image, byte[] uImageF)
	{
		byte[] dot = { (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };

		LogManager.writeLog(LOG_TAG, "_imageFormatConvertForDownload---enter");
		if (image == null)
		{
			return ERR_PARAM;
		}

		/* Locked operation */
		m_Lock.lock();
		/* The height of the image */
		int nHeight = 0;
		/* The width of the image */
		int nWidth = 0;
		/* nByteDepth Byte length of one column */
		int nByteDepth = 0;

		nHeight = image.getHeight();
		nWidth = image.getWidth();

		nByteDepth = ((nHeight + 7) >> 3);

		/* indexing goes line by line */
		for (int row = nHeight - 1; row >= 0; row--)// line
		{
			/* bit mask of this row inside its byte */
			int line = row & 7;
			int nBit = dot[line];

			for (int col = 0; col < nWidth; col++)// Column
			{
				/* byte by 1 bit */
				int r = row / 8;
				int nColor = image.getPixel(col, row);
				if (_getGreyLevel(nColor, 1) < 127)
				{
					uImageF[col * nByteDepth + r] |= nBit;
				}
			}
		}
		/* Unlock Operation */
		m_Lock.unlock();

		LogManager.writeLog(LOG_TAG, "_imageFormatConvertForDownload---out");

		return POS_SUCCESS;
	}

	/** 
	 * general printer command 
	 * <p>download the image to the designated location of RAM</p>
	 * @param image data stream data information
	 * @param nID Print Position
	 * @return If successful, return POS_SUCCESS
	 */
	public int _imageDownloadToPrinterRAM(Bitmap image, int nID)
	{
		LogManager.writeLog(LOG_TAG,
				"_imageDownloadToPrinterRAM---enter,parameter:nID=" + nID);
		/* Parameter detection */
		if (nID < 0 || nID > 7)
		{
			LogManager
					.writeLog(LOG_TAG,
							"_imageDownloadToPrinterRAM --error,parameter,nID="
									+ nID);
			return ERR_PARAM;
		}
		/* Locked operation */
		m_Lock.lock();
		/* The width of the image */
		int nWidth = 0;
		/* The height of the image */
		int nHeight = 0;

		int image_byte_depth = 0;

		nWidth = image.getWidth();

		nHeight = image.getHeight();

		if (nHeight >= 2040)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			LogManager.writeLog(LOG_TAG,
					"_imageDownloadToPrinterRAM --error,parameter,image_height="
							+ nHeight);
			return ERR_PARAM;

		}

		/* byte length */
		nWidth = nWidth + 31;
		nWidth = (nWidth >> 3) & ~3;
		nWidth = nWidth << 3;
		image_byte_depth = (nWidth);

		nHeight = nHeight + 7;
		nHeight = (nHeight >> 3);

		/* converted output data stream length */
		int nStreamBytesCol = image_byte_depth * nHeight;
		byte[] uImageF = new byte[nStreamBytesCol];
		Arrays.fill(uImageF, (byte) 0);
		
		if (_imageFormatConvertForDownload(image, uImageF) != POS_SUCCESS)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_IMAGE_DOWNLOAD_RAM;
		}
		else
		{

			byte[] bufData = new byte[3];
			/* Initialize value  */
			bufData[0] = 0x1D;
			bufData[1] = 0x23;
			bufData[2] = (byte) nID;
			int nReturn = 0;
			nReturn = WriteBuffer(bufData, 0, bufData.length, WRITETIMEOUT);
			if (nReturn != bufData.length)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_RAM;
			}

			/* GS * x y: x * y * 8 bytes follow */
			bufData = new byte[]
			{ 0x1D, 0x2A, (byte) (image_byte_depth / 8), (byte) nHeight };
			nReturn = WriteBuffer(bufData, 0, 4, WRITETIMEOUT);
			if (nReturn != 4)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_RAM;
			}

			nReturn = WriteBuffer(uImageF, 0, nStreamBytesCol, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG, "_imageDownloadToPrinterRAM---out, nReturn="
					+ nReturn);
			if (nReturn == nStreamBytesCol)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return POS_SUCCESS;
			}
			else
			{
				/* Continue writing the rest of the data to keep the position aligned */
				nReturn = WriteBuffer(uImageF, nReturn, nStreamBytesCol - nReturn,
						WRITETIMEOUT);
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_RAM;
			}
		}
	}

	/** 
	 * general printer commands
	 * @param nID Print Position
	 * @param nMode drawings magnification
	 * @return If successful, return POS_SUCCESS*/
	public int _imageRAMPrint(int nID, int nMode)
	{
		LogManager.writeLog(LOG_TAG, "_imageRAMPrint---enter,parameter" + nID
				+ "--" + nMode);
		/* Parameter detection */
		if (nID >= 0 && nID <= 7)
		{
			if (nMode >= 0 && nMode <= 3)
			{
				int nReturn = 0;
				/* send the command number */
				byte[] bufU = new byte[6];
				Arrays.fill(bufU, (byte) 0);
				bufU[0] = 0x1D;
				bufU[1] = 0x23;
				bufU[2] = (byte) nID;
				bufU[3] = 0x1D;
				bufU[4] = 0x2F;
				bufU[5] = (byte) nMode;

				nReturn = WriteBuffer(bufU, 0, bufU.length, WRITETIMEOUT);
				LogManager.writeLog(LOG_TAG, "_imageRAMPrint---out, nReturn=" + nReturn);
				if (nReturn == bufU.length)
					return POS_SUCCESS;
				else
					return ERR_IMAGE_RAM_PRINT;
			}
			else
			{
				LogManager.writeLog(LOG_TAG,
						"_imageRAMPrint---parameter error,ImageID =" + nID
								+ ",Mode=" + nMode);
				return ERR_PARAM;
			}
		}
		else
		{
			LogManager
					.writeLog(LOG_TAG,
							"_imageRAMPrint---parameter error,ImageID =" + nID
									+ ",Mode=" + nMode);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer commands
	 * @param nID Print Position
	 * @param nPosition Horizontal starting position
	 * @param nMode drawings magnification
	 * @return If successful, return POS_SUCCESS*/
	public int _imagePrinterRAM(int nID, int nPosition, int nMode)
	{
		LogManager.writeLog(LOG_TAG, "_imagePrinterRAM---enter,parameter" + nID
				+ "--" + nPosition + "--" + nMode);
		/* Parameter detection */
		if ((nID >= 0) && (nID <= 7) && (nPosition >= 0)
				&& (nPosition <= 65535) && (nMode >= 0) && (nMode <= 3))
		{
			/* Locked operation */
			m_Lock.lock();
			int nReturn = _standardModeSetHorStartingPosition(0, nPosition);

			if (nReturn != POS_SUCCESS)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return nReturn;
			}

			nReturn = _imageRAMPrint(nID, nMode);

			/* Unlock Operation */
			m_Lock.unlock();
			LogManager.writeLog(LOG_TAG, "_imagePrinterRAM---out, nReturn=" + nReturn);
			return nReturn;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_imagePrinterRAM---parameter error,nID =" + nID
							+ "" + nPosition + ",nMode" + nMode);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer command 
	 * <p> download the images to Flash</p>
	 * @param nImageNumber number of images
	 * @param uImage images to download
	 * @return If successful, return POS_SUCCESS*/
	public int _imageDownloadToPrinterFlash(int nImageNumber, Bitmap[] uImage)
	{
		LogManager.writeLog(LOG_TAG,
				"_imageDownloadToPrinterFlash---enter,parameter,image_num="
						+ nImageNumber);
		byte[] bufData;
		int nReturn;
		/* Parameter detection [nImageNumber] */
		if (nImageNumber < 0 || nImageNumber > 0xFF)
		{
			return ERR_PARAM;
		}

		/* Locked operation */
		m_Lock.lock();

		/* send command array */
		bufData = new byte[3];
		/* Initialize value  */
		bufData[0] = 0x1C;
		bufData[1] = 0x71;
		bufData[2] = (byte) nImageNumber;

		/* Write command information */
		nReturn = WriteBuffer(bufData, 0, bufData.length, WRITETIMEOUT);

		if (nReturn != bufData.length)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_PROCESSING;
		}
		else
		{
			for (int i = 0; i < nImageNumber; i++)
			{

				int nHeight = 0, nWidth = 0;
				nHeight = uImage[i].getHeight();

				nWidth = uImage[i].getWidth();

				if (nHeight >= 2040)
				{
					LogManager
							.writeLog(LOG_TAG,
									"_imageDownloadToPrinterFlash --error,parameter,image_height="
											+ nHeight);
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_PARAM;
				}

				/* byte length */
				nWidth = nWidth + 31;
				nWidth = (nWidth >> 3) & ~3;
				nWidth = nWidth << 3;

				nHeight = nHeight + 7;
				nHeight = nHeight >> 3;
				
				/* converted output data stream length */
				int size = nWidth * nHeight;
				byte[] uImageF = new byte[size];
				Arrays.fill(uImageF, (byte) 0);

				int nRet = _imageFormatConvertForDownload(uImage[i], uImageF);
				if (nRet != POS_SUCCESS)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return nRet;
				}

				/* xL xH yL yH of this image: x * y * 8 bytes follow */
				bufData = new byte[]
				{ (byte) (nWidth / 8), (byte) (nWidth / 8 >> 8), (byte) nHeight, (byte) (nHeight >> 8) };

				/* Write command information */
				nReturn = WriteBuffer(bufData, 0, 4, WRITETIMEOUT);

				if (nReturn != 4)
				{
					/* Unlock Operation */
					m_Lock.unlock();
					return ERR_IMAGE_DOWNLOAD_FLASH;
				}
				else
				{
					/* write image src data stream */
					nReturn = WriteBuffer(uImageF, 0, uImageF.length, WRITETIMEOUT);

					if (nReturn != uImageF.length)
					{
						/* Continue writing the rest of the data to keep the position aligned */
						nReturn = WriteBuffer(uImageF, nReturn, uImageF.length - nReturn,
								WRITETIMEOUT);
						/* Unlock Operation */
						m_Lock.unlock();
						return ERR_IMAGE_DOWNLOAD_FLASH;
					}
				}
			}

			/* Unlock Operation */
			m_Lock.unlock();

			LogManager.writeLog(LOG_TAG,
					"_imagePrinterRAM---out");
			return POS_SUCCESS;
		}
	}

	/** 
	 * general printer command [FS p_n_m]
	 * <p> print a picture stored in FLASH</p>
	 * @param ImageNumber picture storage
	 * @param nMode drawings magnification
	 * @return If successful, return POS_SUCCESS
	 */
	public int _imageFlashPrint(int ImageNumber, int nMode)
	{
		LogManager.writeLog(LOG_TAG, "_imageFlashPrint --enter,parameter:"
				+ ImageNumber + "--" + nMode);
		/* Parameter detection */
		if (ImageNumber >= 0 && ImageNumber <= 0xFF)
		{

			int nReturn = 0;
			/* send command array */
			byte[] bufU = new byte[4];
			/* Initialize value */
			bufU[0] = 0x1C;
			bufU[1] = 0x70;
			bufU[2] = (byte) ImageNumber;
			bufU[3] = (byte) nMode;

			/* Write command information */
			nReturn = WriteBuffer(bufU, 0, bufU.length, WRITETIMEOUT);
			LogManager.writeLog(LOG_TAG, "_imagePrinterRAM---out,nReturn ="
					+ nReturn);
			if (nReturn == bufU.length)
				return POS_SUCCESS;
			else
				return ERR_IMAGE_FLASH_PRINT;
		}
		else
		{
			LogManager.writeLog(LOG_TAG,
					"_imageFlashPrint --parameter error,parameter:nID= "
							+ ImageNumber);
			return ERR_PARAM;
		}
	}

	/** 
	 * general printer command [ESC *]
	 * <p> printing image as bit image bands</p>
	 * @param image drawings information
	 * @param nSingleDoubleFlag picture zoomed in the mode of the flag
	 * @param nStartHorPos horizontal position of the first points
	 * @return If successful, return POS_SUCCESS*/
	public int _imageDownLoadAndPrint(Bitmap image, int nSingleDoubleFlag,
			int nStartHorPos)
	{
		byte[] dot =
		{ (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		/* Default line spacing */
		byte[] bufLineSpacing0 =
		{ 0x1B, 0x32 };
		/* The specified line spacing */
		byte[] bufLineSpacing =
		{ 0x1B, 0x33, 0x08 };
		/* Command prefix */
		byte[] bufPrefix = new byte[5];
		bufPrefix[0] = 0x1B;
		bufPrefix[1] = 0x2A;
		/* Line feed */
		byte[] LF =
		{ 0x0A };

		LogManager.writeLog(LOG_TAG,
				"_imageDownLoadAndPrint---enter,parameter,"
						+ "SingleDoubleFlag=" + nSingleDoubleFlag + ","
						+ "StartHorPos" + nStartHorPos);
		int nHeight = 0, nWidth = 0;

		/* Locked operation */
		m_Lock.lock();

		int j = 0, nReturn = 0;
		int nVerticalSize = 0;

		nHeight = image.getHeight();

		nWidth = image.getWidth();

		if (nSingleDoubleFlag == 0)
		{
			nVerticalSize = 8;
			bufPrefix[2] = 0;
		}

		else if (nSingleDoubleFlag == 1)
		{
			nVerticalSize = 8;
			bufPrefix[2] = 1;
		}
		else if (nSingleDoubleFlag == 0x20)
		{
			nVerticalSize = 24;
			bufPrefix[2] = 0x20;
			bufLineSpacing[2] = (byte) nVerticalSize;
		}
		else if (nSingleDoubleFlag == 0x21)
		{
			nVerticalSize = 24;
			bufPrefix[2] = 0x21;
			bufLineSpacing[2] = (byte) nVerticalSize;
		}

		/* byte length */
		int line_byte = ((nWidth + 31) / 32) * 4;
		/* Pixel width in 1 byte */
		int image_width = line_byte * 8;

		/* Pixel height of one Byte */
		int image_height = nHeight;
		int nEndVPos = ((image_height + nVerticalSize - 1) / nVerticalSize)
				* nVerticalSize;
		int nLoopV = nEndVPos;

		/* Width - low */
		bufPrefix[3] = (byte) (image_width & 0xFF);
		/* Width - high */
		bufPrefix[4] = (byte) (image_width >> 8);

		/* image length */
		int image_byte_depth = (nVerticalSize) * line_byte;
		byte[] uImageF = new byte[image_byte_depth];
		Arrays.fill(uImageF, (byte) 0);

		/* Failed to write commands to printer */
		nReturn = WriteBuffer(bufLineSpacing, 0, bufLineSpacing.length,
				WRITETIMEOUT);
		if (nReturn != bufLineSpacing.length)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_IMAGE_DOWNLOAD_AND_PRINT;
		}

		for (int height_pos = 0; height_pos < nLoopV; height_pos += nVerticalSize)
		{
			if (POS_SUCCESS != _standardModeSetHorStartingPosition(0, nStartHorPos))
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_AND_PRINT;
			}

			nReturn = WriteBuffer(bufPrefix, 0, bufPrefix.length, WRITETIMEOUT);

			if (nReturn != bufPrefix.length)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_AND_PRINT;
			}
			Arrays.fill(uImageF, (byte) 0);

			int nEndLine = height_pos + nVerticalSize;

			/* last row of this band, limited to the image height */
			if (nEndLine > image_height)
				nEndLine = image_height - 1;
			else
				nEndLine = height_pos + nVerticalSize - 1;

			nEndLine -= height_pos;
			int line_pos = 0;

			for (int width_pos = 0; width_pos < nWidth; width_pos++)
			{
				for (j = nEndLine; j >= 0; j--)
				{
					int nColor = image.getPixel(width_pos, (height_pos + j));
					int line = j & 7;
					/* byte by 1 bit */
					line_pos = (nVerticalSize / 8) * width_pos + (j / 8);
					if (_getGreyLevel(nColor, 1) < 127)
					{
						uImageF[line_pos] |= dot[line];
					}
				}
			}

			nReturn = WriteBuffer(uImageF, 0, uImageF.length, WRITETIMEOUT);
			if (nReturn != uImageF.length)
			{
				/* Unlock Operation */
				m_Lock.unlock();
				return ERR_IMAGE_DOWNLOAD_AND_PRINT;
			}

			nReturn = WriteBuffer(LF, 0, LF.length, WRITETIMEOUT);
		}
		nReturn = WriteBuffer(bufLineSpacing0, 0, bufLineSpacing0.length,
				WRITETIMEOUT);
		/* Unlock Operation */
		m_Lock.unlock();
		LogManager.writeLog(LOG_TAG, "_imageDownLoadAndPrint---out");
		return POS_SUCCESS;
	}

	/** 
	 * general printer commands 
	 * <p>dot matrix graph printing for standard mode</p>
	 * @param image drawings information
	 * @return If successful, return POS_SUCCESS*/
	public int _imageStandardModeRasterPrint(Bitmap image)
	{
		/* Start command */
		byte[] bufSTART =
		{};
		byte[] dot =
		{ (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01 };
		/* Command prefix */
		byte[] bufPrefix = new byte[2];
		/* Line trailer */
		byte[] LF =
		{ 0x15, 0x01 };
		/* Command trailer */
		byte[] bufEND = new byte[3];
		bufEND[0] = 0x1D;
		bufEND[1] = 0x44;

		LogManager.writeLog(LOG_TAG, "_imageStandardModeRasterPrint---enter");
		int i = 0, j = 0, nReturn = 0;

		m_Lock.lock();
		int nHeight = 0, nWidth = 0;

		nHeight = image.getHeight();
		nWidth = image.getWidth();

		if (nHeight > 2040 || nWidth > 2040)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_PARAM;
		}

		/* byte length */
		int line_byte = (nWidth + 7) >> 3;
		/* remainder of the effective pixel width */
		int Remainder_effect_pix = nWidth & 7;
		/* line header with the byte count */
		bufPrefix[0] = 0x16;
		bufPrefix[1] = (byte) line_byte;

		/* Failed to write commands to printer */
		nReturn = WriteBuffer(bufSTART, 0, 5, WRITETIMEOUT);
		if (nReturn != 5)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
		}

		byte[] bufLine = new byte[line_byte];
		int nLength = (line_byte + 4) * nHeight;
		byte[] bufData = new byte[nLength];

		int offset = 0;

		int nCurrentH = 0;
		/* indexing goes line by line */
		for (int nRow = 0; nRow < nHeight; nRow++)
		{
			/* line 2 bytes header */
			System.arraycopy(bufPrefix, 0, bufData, offset, 2);
			offset = offset + 2;
			nCurrentH = 0;
			Arrays.fill(bufLine, (byte) 0);

			for (i = 0; i < line_byte; i++)
			{
				int nByteW = 0;
				if (i == line_byte - 1 && Remainder_effect_pix != 0)
					nByteW = Remainder_effect_pix;
				else
					nByteW = 8;

				for (j = 0; j < nByteW; j++)
				{

					/* byte by 1 bit */
					nCurrentH = (i * 8) + j;
					int nColor = image.getPixel(nCurrentH, nRow);

					if (_getGreyLevel(nColor, 1) < 127)
					{
						bufLine[i] |= dot[j];
					}
				}
			}

			System.arraycopy(bufLine, 0, bufData, offset, line_byte);
			offset = offset + line_byte;
			System.arraycopy(LF, 0, bufData, offset, 2);
			offset = offset + 2;
		}

		nReturn = WriteBuffer(bufData, 0, bufData.length, WRITETIMEOUT);
		if (nReturn != bufData.length)
		{
			nReturn = WriteBuffer(bufData, nReturn, bufData.length - nReturn,
					WRITETIMEOUT);
			nReturn = WriteBuffer(bufEND, 0, bufEND.length, WRITETIMEOUT);
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
		}
		/* Failed to write commands to printer */
		nReturn = WriteBuffer(bufEND, 0, bufEND.length, WRITETIMEOUT);
		if (nReturn != bufEND.length)
		{
			/* Unlock Operation */
			m_Lock.unlock();
			return ERR_IMAGE_STANDARD_MODE_RASTER_PRINT;
		}

		/* Unlock Operation */
		m_Lock.unlock();
		LogManager.writeLog(LOG_TAG, "_imageStandardModeRasterPrint---out");
		return POS_SUCCESS;
	}

	/** 
	 * create a text image with the given font size and style
	 * @param text List of characters that need to be generated into graphics
	 * @param fontSize Font size followed by the text
	 * @param fontType Characters needed in the text font
	 * @return bitmap, or null if a parameter is out of range*/
	public Bitmap _createRasterBitmap(final String text, final int fontSize,
			final int fontType)
	{

		Bitmap bitmap = null;

		/* The width of the rastered */
		final int nRasterWidth = 72 * 8;

		if (fontType >= 1 && fontType <= 5 && fontSize >= 1 && fontSize <= 200)
		{
			/* Locked operation */
			m_Lock.lock();

			TextPaint textPaint = null;
			Paint paint = new Paint();

			paint.setStyle(Paint.Style.FILL);

			paint.setColor(Color.BLACK);

			paint.setAntiAlias(true);

			Typeface strongTypeface;

			try
			{
				strongTypeface = Typeface.create(Typeface.SERIF, fontType);

			}
			catch (final Exception ex)
			{
				strongTypeface = Typeface.create(Typeface.DEFAULT, fontType);
			}
			
			paint.setTypeface(strongTypeface);
			paint.setTextSize(fontSize * 2);

			paint.setLinearText(true);

			textPaint = new TextPaint(paint);
			textPaint.setLinearText(true);

			StaticLayout layout = new StaticLayout(text,
					textPaint,
					nRasterWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0, false);

			/* The height of the rastered */
			final int nRasterHeight = layout.getHeight();

			bitmap = Bitmap.createBitmap(layout.getWidth(), nRasterHeight, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);

			canvas.drawColor(Color.WHITE);
			canvas.translate(0, 0);
			layout.draw(canvas);

			/* Unlock Operation */
			m_Lock.unlock();
			return bitmap;
		}

		return null;
	}

	/**
	 * Convert Byte string to Hex
	 * 
	 * @param bytes
	 *            Byte array
	 * 
	 * @return return string
	 */
	public String byte2hex(byte[] bytes)
	{

		String strHex = "";
		String strTmp = "";
		for (int n = 0; n < bytes.length; n++)
		{
			strTmp = (Integer.toHexString(bytes[n] & 0xFF));
			if (strTmp.length() == 1)
			{
				strTmp = "0" + strTmp;
			}
			strHex = strHex + " " + strTmp;
		}

		return strHex;
	}

	/**
	 * bytes to string
	 * 
	 * @param bytes
	 *            Byte array
	 * 
	 * @return return char[]
	 */
	private char[] getChars(byte[] bytes)
	{
		Charset cs = Charset.forName("UTF-8");
		ByteBuffer bb = ByteBuffer.allocate(bytes.length);
		bb.put(bytes);
		((Buffer) bb).flip();
		CharBuffer cb = cs.decode(bb);

		return cb.array();
	}
}
