package com.cyrenex;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTPClient;

public class SignedFtpClient extends FTPClient
{
	//
	private static final int INIT_FLAG = 0;
	private static final int FILE_WRITE_MODE = 1;
	private static final int FILE_READ_MODE = -1;
	//
	private static final int READ_SLEEP_INTERVAL = 50;
	private static final int READ_SLEEP_TIMEOUT = 60;
	private static final int JUMP_WAIT_TIMEOUT = READ_SLEEP_INTERVAL * READ_SLEEP_TIMEOUT;
	private static final int ROOT_DATA_MAX = 522240;
	//
	protected String pendingCommand = "";
	protected String expectedReplySuffix = "";
	private boolean fixPort = false;
	private boolean verifyReply = false;
	private int state = INIT_FLAG;
	private String localDirectory = "";
	private long localTimestamp = 0;
	private long localSize = 0;
	private List<String> fileList = null;
	private int successCount = 0;
	private int failureCount = 0;
	private String keySuffix = "";
	private String keyPrefix = "";
	private boolean checkRemote = false;

	//
	private int nextSeededInt(int limit)
	{
		int result;
		Random gen = new SecureRandom();
		
        try
        {	// unpredictable sequence start for each session
        	// A fresh SecureRandom per call makes each session's starting counters unpredictable.
        	result = gen.nextInt(limit);
        }
        catch(IllegalArgumentException e)
        {
        	e.printStackTrace();
        	// nextInt throws only for a non-positive limit; the fixed value then takes its place.
        	result = 0x7D;
        }
        return result;
	}
	//
	private int parseReplyCode(String reply)
	{
		int v;
		String val;
		
		// reply
		if(reply == null) { return 500; }
		// Anything too short or non-numeric maps to 500, so it falls outside the 2xx range callers
		// accept.
		if(reply.length() < 3) { return 500; }
		// extract numeric code
		try
		{
			val = reply.substring(0, 3);
			v = Integer.parseInt(val);
		}
		catch(IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			v = 550;
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			v = 500;
		}
		//
		return v;
	}
	//
	private String loadLocalName(String fpath)
	{
		// local file
		if(fpath == null) { return null; }
		if(fpath.length() <= 0) { return null; }
		try
		{
			File fstat = new File(fpath);
			// Times are kept in seconds. A missing file yields 0 for both time and size rather
			// than an error.
			localTimestamp = fstat.lastModified() / 1000;
			localSize = fstat.length();
			return fstat.getName();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	//
	private boolean loadLocalStat(String fpath)
	{
		boolean status = false;
		
		// local file
		if(fpath == null) { return status; }
		if(fpath.length() <= 0) { return status; }
		try
		{
			File fstat = new File(fpath);
			localTimestamp = fstat.lastModified() / 1000;
			localSize = fstat.length();
			//
			status = true;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		return status;
	}
	//
	private boolean setLocalModified(String fpath, long modifyTime)
	{
		boolean status = false;
		
		// local file
		if(fpath == null) { return status; }
		if(fpath.length() <= 0) { return status; }
		if(modifyTime <= 0) { return status; }
		try
		{
			File fstat = new File(fpath);
			// Seconds are converted back to milliseconds; zero or negative times are ignored.
			fstat.setLastModified(modifyTime * 1000);
			//
			status = true;
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		return status;
	}
	/**
	 * Signs a command supplied by host (before being sent to target device).
	 * @param commStr command to sign (before sending)
	 * @return hex representation of the command signature
	 */
	private String signCommand(String commStr)
	{
		String result;
		
		// prepend static prefix/suffix
		commStr = keyPrefix + commStr; // prepend prefixchain
		// prefix + command + suffix is hashed, so both sides must hold the same key strings.
		commStr = commStr + keySuffix; // append suffixchain
		// generate hex encoded SHA-256 digest code (no byte count prefix)
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
	        md.update(commStr.getBytes());
	        byte[] byd = md.digest();
	        String line;
	        StringBuilder sb = new StringBuilder("");
	        for(int i = 0; i < byd.length; ++i)
	        {
	            line = Integer.toHexString(byd[i] & 0xFF);
	            if(line.length() == 1)
	            {
	                line = "0" + line;
	            }
	            sb.append(line);
	        }
	        result = sb.toString();
	        result = result.toLowerCase();
	        result = result.trim();
		}
		catch(NoSuchAlgorithmException e)
		{
			// The fallback "0" can never equal a 60-character signature, so every reply then fails
			// verification.
			e.printStackTrace();
			return "0";
		}
		// adjust hex code length
		if(result.length() >= 60)
		{
			// The hex digest has 64 characters; its first 59 are kept with the leading one
			// replaced by "2", so a signature is always exactly 60 characters ("ab12…" becomes
			// "2b12…"). parseSignedReply compares all 60 bytes, so both sides must apply this same
			// cut.
			result = "2" + result.substring(1, 60);
		}
		// done
		return result;
	}
	/**
	 * Extracts a command from the signed reply.
	 * @param signedReply signed reply received from target
	 * @return command string extracted from signed reply or null if corrupted
	 */
	private String parseSignedReply(String signedReply)
	{
		String result = null;
		String[] tmpStr;
		String signatureStr;
		
		// reply available
		if(signedReply == null) { return null; }
		if(signedReply.length() < 55) { return null; }
		try
		{	// extract command and signature
			// A reply must hold exactly one "|"; extra separators in the command part make the
			// reply count as corrupted.
			tmpStr = signedReply.trim().split("\\|");
			if(tmpStr == null) { return null; }
			if(tmpStr.length != 2) { return null; }
			signatureStr = tmpStr[1];
			// The signature is checked against the text before "|" as received, before the trim
			// below, so trailing spaces before the separator are part of what is signed.
			if(signatureStr.length() < 60) { return null; }
			// verify signature
			if(MessageDigest.isEqual(signCommand(tmpStr[0]).getBytes(), signatureStr.getBytes()) == true)
			{	// extract actual command (w/o signature)
				result = tmpStr[0].trim();
			}
		}
		catch(PatternSyntaxException e)
		{
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Retrieves next line of data from the buffered input stream.
	 * @param buffreader input stream
	 * @return next line of data or null if nothing available or the line is too long
	 */
	private String readReplyLine(BufferedInputStream buffreader)
	{
		int rlen = 0;
		int nread;
		byte[] inbuf = new byte[2000];
		
		try
		{	// read bytes from input stream, one at a time
			while(rlen < 1998)
			{
				// Lines are read one byte at a time because raw DATA block bytes follow a header
				// line on this same stream; reading past the newline would hand block bytes to the
				// wrong caller.
				nread = buffreader.read(inbuf, rlen, 1);
				if(nread < 0)
				{
					return null;
				}
				if(nread == 0)
				{
					continue;
				}
				rlen += 1;
				// did we read a NL (\n)
				if(inbuf[rlen - 1] == 0x0A)
				{
					// The returned line still ends with "\n" (and any "\r"); callers trim it. A
					// line with no newline within 1998 bytes returns null.
					return (new String(inbuf, 0, rlen));
				}
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return null;
		}
		// done
		return null;
	}
	//
	public int getFailureCount()
	{
		return failureCount;
	}
	//
	public int getSuccessCount()
	{
		return successCount;
	}
	//
	public void setFixPort(boolean mode)
	{
		this.fixPort = mode;
	}
	//
	public void setPendingCommand(String command)
	{
		pendingCommand = command;
	}
	//
	public void startTransfer(List<String> nfList, String suffixStr, String prefixStr
			, boolean compareDates)
	{
		// mode
		state = FILE_WRITE_MODE;
		// clear download directory
		localDirectory = "";
		// a null list ends the session
		if(nfList == null)
		{	// stop session
			if(fileList != null)
			{
				fileList.clear();
			}
			state = INIT_FLAG;
			fileList = null;
			keyPrefix = "";
			keySuffix = "";
			checkRemote = false;
		}
		else
		{	// initialize session
			// The list is copied, so the later clear() never touches the caller's list.
			fileList = new ArrayList<String>(nfList);
			keyPrefix = prefixStr;
			keySuffix = suffixStr;
			checkRemote = compareDates;
		}
	}
	//
	@Override
	protected Socket _openDataConnection_(String command, String arg) throws IOException
	{
		Socket result = null;
		
		// A connection that fails verification is closed here and null returned, so callers only
		// ever see verified sockets. Without fixPort every non-null socket passes.
		result = super._openDataConnection_(command, arg);
		if(verifyPortConnection(result) == false)
		{
			if(result != null)
			{
				result.close();
			}
			result = null;
		}
		return result;
	}
	//
	public void setExpectedReplySuffix(String expectedReplySuffix)
	{
		this.expectedReplySuffix = expectedReplySuffix;
	}
	//
	public void setVerifyReply(boolean verifyReply)
	{
		this.verifyReply = verifyReply;
	}
	//
	protected boolean verifyPortConnection(Socket pSocket) throws IOException
	{
		OutputStream pStream = null;
		boolean result = true;
		String tcommand;
		String creply;
		byte[] pRead;
		String line;
		int len;
		
		// release pending command
		tcommand = pendingCommand;
		// The pending command is taken and cleared before any check, so each value serves one data
		// connection at most, even when that connection is rejected.
		pendingCommand = "";
		//
		if(pSocket == null) { return false; }
		// check if we need to verify binding
		if((fixPort) && (pSocket != null))
		{
			// With fixPort set, the pending command must be exactly 43 characters; anything else
			// shuts the socket down, closes it and throws instead of returning false.
			if(tcommand.length() != 43)
			{
				pSocket.shutdownInput();
				pSocket.shutdownOutput();
				pSocket.close();
				throw new IOException("Error: fix port data connection failed.");
			}
			try
			{
				pStream = pSocket.getOutputStream();
				if(pStream == null)
				{
					if(pSocket != null) { pSocket.shutdownInput(); pSocket.shutdownOutput(); }
					return false;
				}
				pStream.write(tcommand.getBytes());
				pStream.flush();
				// verify connection
				if(verifyReply == true)
				{
					InputStream pReader = pSocket.getInputStream();
					pRead = new byte[20];
					// One read of at most 10 bytes; a reply split across two TCP segments is
					// rejected. A valid reply looks like "200 ab12\r\n", which trims to 8
					// characters.
					len = pReader.read(pRead, 0, 20 / 2);
					pRead[10] = 0;
					pRead[11] = 0;
					if(len == 10)
					{
						creply = new String(pRead, 0, 10);
					}
					else
					{
						creply = null;
					}
					if(creply == null)
					{
						if(pSocket != null) { pSocket.shutdownInput(); pSocket.shutdownOutput(); }
						return false;
					}
					line = creply.trim();
					// we currently hardcode the response length
					if(line.length() != 8) { pSocket.shutdownInput(); pSocket.shutdownOutput(); return false; }
					// answer starts with 200
					if(line.indexOf("200") != 0)
					{
						if(pSocket != null) { pSocket.shutdownInput(); pSocket.shutdownOutput(); }
						return false;
					}
					// skip the "200 " prefix
					line = line.substring(4);
					// check if special micro-response pattern is found
					if(expectedReplySuffix.length() > 0)
					{
						// extract last 4 characters of the expected reply
						creply = expectedReplySuffix;
						if(creply.length() > 4)
						{	// extract last sub-string
							// Only the last four characters of the expected suffix take part; the
							// four characters after "200 " (e.g. "ab12") must occur among them.
							creply = creply.substring((creply.length() - 4));
						}
						if(creply.indexOf(line) < 0)
						{
							if(pSocket != null) { pSocket.shutdownInput(); pSocket.shutdownOutput(); }
							return false;
						}
					}
				}
			}
			catch(UnknownHostException e)
			{
				expectedReplySuffix = "";
				e.printStackTrace();
				result = false;
			}
			catch(IOException e)
			{
				expectedReplySuffix = "";
				e.printStackTrace();
				result = false;
			}
		}
		//
		return result;
	}
	//
	@Override
	protected boolean _retrieveFile(String command, String arg, OutputStream output) throws IOException
	{
		Socket pSocket;
		BufferedOutputStream fstream;
		BufferedInputStream freader;
		byte[] fileData;
		OutputStream lstream;
		long remoteTimestamp = 0;
		long remoteSize = 0;
		String nline;
		String fname;
		String lpath;
		int xr;
		int yr;
		int nxt = 0;
		int code;
		String inLine;
		boolean eofe = false;
		String[] tmpStr;
		int rstate = 0;
		int dlen;
		int nread;

		// rstate: 0=ok, 1=failed
		
		if((state != FILE_READ_MODE) || (fileList == null)
			|| (localDirectory.length() <= 0)  || (output != null)  || (keySuffix.length() <= 0)
			|| (keyPrefix.length() <= 0))
		{
			// Outside a prepared session this behaves as plain FTP. The key suffix is dropped
			// here, so a new session needs startTransfer again.
			state = INIT_FLAG;
			if(keySuffix.length() > 0)
			{
				keySuffix = "";
			}
			return super._retrieveFile(command, arg, output);
		}
		// real filelist session
		successCount = 0;
		failureCount = 0;
		// state is reset before the transfer starts, so each startTransfer allows one session.
		state = INIT_FLAG;
		pSocket = _openDataConnection_(command, arg);
		if(pSocket == null)
		{
			super.completePendingCommand();
			return false;
		}
		// create instances
		freader = new BufferedInputStream(pSocket.getInputStream());
		fstream = new BufferedOutputStream(pSocket.getOutputStream());
		// xr starts in [3218, 10003217] and yr = xr % 800 + 7 falls in [7, 806]. Example: xr =
		// 3218 gives yr = 25; the first FILE then sends xr 3223 = "c97" and yr 52 = "34".
		xr = nextSeededInt(10000000) + 3218;
		yr = xr % 800 + 7;
		PREPARE:
		{	// pre-init local variables
			try
			{
				fileData = new byte[ROOT_DATA_MAX];
			}
			catch(Exception e)
			{
				e.printStackTrace();
				fstream.close();
				freader.close();
				pSocket.close();
				super.completePendingCommand();
				return false;
			}
			EXIT_WRITE_MODE:
			{
				INPUT_WRITE_MODE: for
				(
					Iterator<String> fi=fileList.iterator();
					fi.hasNext();
				)
				{
					fname = fi.next();
					// localDirectory is concatenated with the name without a separator, so it must
					// end with one.
					lpath = localDirectory + fname; // local path
					loadLocalStat(lpath); // sets localTimestamp, localSize
					// Every command carries new xr/yr values, so no two signed lines in a session
					// repeat; the resets below keep them positive after int overflow.
					xr += 5;
					yr += 27;
					// sanity check
					if(xr <= 0) { xr = 118; }
					if(yr <= 0) { yr = 53; }
					// sign command before sending to remote device
					nline = "FILE" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + "0" + "*" + fname;
					// Each command line is "text|signature\r\n", e.g. "FILE c97 34 0*name|2…"; the
					// signature covers only the text before "|".
					nline = nline + "|" + signCommand(nline) + "\r\n";
					try
					{	// send FILE command
						fstream.write(nline.getBytes());
						fstream.flush();
						//
						nline = readReplyLine(freader);
						if(nline == null)
						{
							failureCount += 1;
							rstate = 1;
							break EXIT_WRITE_MODE;
						}
					}
					catch(IOException e)
					{
						e.printStackTrace();
						failureCount += 1;
						rstate = 1;
						break EXIT_WRITE_MODE;
					}
					// check if we got a minimum reply
					if(nline.length() < 5)
					{
						failureCount += 1;
						rstate = 1;
						break EXIT_WRITE_MODE;
					}
					// chk FILE
					nline = parseSignedReply(nline.trim());
					if(nline == null)
					{
						failureCount += 1;
						rstate = 1;
						break EXIT_WRITE_MODE;
					}
					code = parseReplyCode(nline);
					if((code >= 200)
							&& (code < 300)
							)
					{
						remoteSize = 0;
						remoteTimestamp = 0;
						try
						{
							tmpStr = nline.split(" ");
							if((tmpStr != null) && (tmpStr.length >= 6))
							{	// size and timestamp follow a non-zero flag
								// In a FILE reply, field 3 is a flag; only when it is non-zero are
								// fields 4 (size) and 5 (timestamp in seconds) read. Otherwise
								// remoteTimestamp stays 0 and the local time is left alone at
								// DEOF.
								if(Integer.parseInt(tmpStr[3]) != 0)
								{
									remoteSize = Long.parseLong(tmpStr[4]);
									remoteTimestamp = Long.parseLong(tmpStr[5]);
									//
									if(remoteSize == localSize)
									{
										eofe = (remoteTimestamp < localTimestamp);
									}
								}
							}
						}
						catch(NumberFormatException e)
						{
							e.printStackTrace();
						}
						// proceed
						try
						{
							File fx = new File(lpath);
							//
							localTimestamp = fx.lastModified() / 1000;
							localSize = fx.length();
						}
						catch(NullPointerException e)
						{
							e.printStackTrace();
							localTimestamp = 0;
							localSize = 0;
						}
					}
					else
					{	// FILE failed
						failureCount += 1;
						continue INPUT_WRITE_MODE; // proceed
					}
					try
					{
						// The output opens without truncating; an existing local file is emptied
						// only once the server accepts the READ.
						lstream = new FileOutputStream(lpath, true);
						// sanity check
						xr += 11;
						yr += 5;
						if(xr <= 0) { xr = 278; }
						if(yr <= 0) { yr = 52; }
					}
					catch(Exception e)
					{
						failureCount += 1;
						continue INPUT_WRITE_MODE;
					}
					// read
					nline = "READ" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + "0" + "*" + fname;
					nline = nline + "|" + signCommand(nline) + "\r\n";
					try
					{	//
						// send READ command
						//
						fstream.write(nline.getBytes());
						fstream.flush();
						//
						nline = readReplyLine(freader);
						if(nline == null) { lstream.close(); rstate = 1; break EXIT_WRITE_MODE; }
						// check if we got a minimum reply
						if(nline.length() < 5) { lstream.close(); rstate = 1; break EXIT_WRITE_MODE; }
						nline = parseSignedReply(nline.trim());
						if(nline == null) { lstream.close(); rstate = 1; break EXIT_WRITE_MODE; }
						// chk read
						code = parseReplyCode(nline);
						if((code >= 300 || code < 200))
						{
							// failed
							lstream.close();
							rstate = 1;
							continue INPUT_WRITE_MODE; // proceed
						}
						((FileOutputStream) lstream).getChannel().truncate(0);
					}
					catch(IOException e)
					{
						e.printStackTrace();
						lstream.close();
						rstate = 1;
						break EXIT_WRITE_MODE;
					}
					// read data blocks
					READ_DATA: for
					(
						;;
					)
					{
						// read answer
						nline = readReplyLine(freader);
						if(nline == null) { failureCount += 1; lstream.close(); rstate = 1; break EXIT_WRITE_MODE; }
						nline = nline.trim();
						if(nline.length() < 5) { lstream.close(); rstate = 1; break EXIT_WRITE_MODE; }
						nline = parseSignedReply(nline);
						// check if we got a minimum reply
						if(nline == null || nline.length() < 4)
						{
							lstream.close(); rstate = 1; break EXIT_WRITE_MODE;
						}
						inLine = nline.substring(0, 4);
						DATA:
						{
							if((inLine.compareToIgnoreCase("DATA") == 0) && (nline.length() > 5))
							{	// block header: the third field is the block size
								tmpStr = nline.substring(5).split(" ");
								if((tmpStr == null) || (tmpStr.length < 4))
								{
									lstream.close();
									rstate = 1;
									break EXIT_WRITE_MODE;
								}
								try
								{
									// The header "DATA c97 34 1024 0" splits after "DATA " into
									// four fields; the third, 1024, is the number of raw bytes
									// that follow the line. A zero length continues to the next
									// header, and more than ROOT_DATA_MAX (522240 bytes) is
									// treated as an error.
									dlen = Integer.parseInt(tmpStr[2]);
								}
								catch(NumberFormatException e)
								{
									e.printStackTrace();
									break DATA;
								}
								// max root data size
								if(dlen < 0 || dlen > ROOT_DATA_MAX) { break DATA; }
								// empty block
								if(dlen == 0) { continue READ_DATA; }
								// copy data
								try
								{
									for(nxt = 0; ; )
									{
										// A read returning 0 is retried; a block is written only
										// once all dlen bytes have arrived, and a short block at
										// end of stream ends the session.
										nread = freader.read(fileData, nxt, dlen - nxt);
										if(nread == 0)
										{
											continue;
										}
										if(nread < 0)
										{
											break;
										}
										nxt += nread;
										if(nxt >= dlen)
										{
											break;
										}
									}
									//
									if(nxt == dlen)
									{
										lstream.write(fileData, 0, dlen);
										continue READ_DATA;
									}
									lstream.close();
									rstate = 1;
									break EXIT_WRITE_MODE;
								}
								catch(IOException e)
								{
									break DATA;
								}
							} // end: DATA
							else if(inLine.compareToIgnoreCase("DEOF") == 0)
							{	// success
								// DEOF closes the current file; rstate reflects the latest
								// outcome, so a later DEOF sets it back to 0 after an earlier
								// failed READ.
								lstream.flush();
								lstream.close();
								// try to set real timestamp on local machine
								setLocalModified(lpath, remoteTimestamp);
								// success counter
								successCount += 1;
								rstate = 0;
								// check next file
								continue INPUT_WRITE_MODE;
							} // end: DEOF
						}
						//
						lstream.close();
						rstate = 1;
						break EXIT_WRITE_MODE;
					} // end server read data blocks
				} // end: input:iterateLoop
			} // end: EXIT_WRITE_MODE
			if(rstate == 0)
			{
				try
				{	// exit fmode
					xr += 11;
					yr += 5;
					// sanity check
					if(xr <= 0) { xr = 278; }
					if(yr <= 0) { yr = 52; }
					// send EXIT command
					nline = "EXIT" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + "0";
					nline = nline + "|" + signCommand(nline) + "\r\n";
					// Only one reply byte is awaited and its content is ignored; EXIT is sent only
					// when the loop ended without error.
					fstream.write(nline.getBytes());
					fstream.flush();
					// wait for one byte of reply
					freader.read(fileData, 0, 1);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			freader.close();
			fstream.close();
			pSocket.close();
			keyPrefix = "";
			keySuffix = "";
			fileList = null;
			// remove FTP connections
			state = INIT_FLAG;
			super.completePendingCommand();
		} // end:prepare
		//
		return (rstate == 0);
	}
	//
	@Override
	protected boolean _storeFile(String command, String arg, InputStream input) throws IOException
	{
		Socket pSocket;
		BufferedOutputStream fstream;
		BufferedReader freader;
		byte[] fileData;
		InputStream lstream = null;
		int xr;
		int yr;
		int nxt = 0;
		int code;
		int rstate = 0;
		boolean estate = false;
		long remoteSize;
		String nline;
		String fname;
		String lpath;
		String[] tmpStr;

		// The session path needs a null input stream (files are read from fileList paths) and an
		// argument containing "*"; otherwise plain FTP storage is used.
		if((state != FILE_WRITE_MODE) || (input != null)
				|| (arg.contains("*") == false)
				|| (fileList == null) || (keySuffix.length() <= 0)
				|| (keyPrefix.length() <= 0))
		{
			if(keySuffix.length() > 0)
			{
				keySuffix = "";
			}
			return super._storeFile(command, arg, input);
		}
		//
		successCount = 0;
		failureCount = 0;
		state = INIT_FLAG;
		pSocket = _openDataConnection_(command, arg);
		if(pSocket == null)
		{
			super.completePendingCommand();
			return false;
		}
		// create instances
		fstream = new BufferedOutputStream(pSocket.getOutputStream());
		freader = new BufferedReader(new InputStreamReader(pSocket.getInputStream()));
		// xr starts in [1218, 10001217] and yr = xr % 1000 + 6 in [6, 1005].
		xr = nextSeededInt(10000000) + 1218;
		yr = xr % 1000 + 6;
	PREPARE:
		{
			// pre-init local variables
			try
			{
				fileData = new byte[512000];
			}
			catch(Exception e)
			{
				e.printStackTrace();
				fileData = null;
			}
			if(fileData == null)
			{
				freader.close();
				fstream.close();
				pSocket.close();
				super.completePendingCommand();
				keyPrefix = "";
				keySuffix = "";
				fileList = null;
				return false;
			}
			INPUT_WRITE_MODE: for
			(
					Iterator<String> fi=fileList.iterator();
					fi.hasNext();
			)
			{
				lpath = fi.next();
				xr += 3;
				yr += 7;
				// sanity check
				if(xr <= 0) { xr = 178; }
				if(yr <= 0) { yr = 23; }
				// retrieve filename from qualified host path
				fname = loadLocalName(lpath);
				// loadLocalName also sets localSize and localTimestamp for this file; only the
				// last path element is sent to the remote side.
				if(fname == null)
				{
					failureCount += 1;
					continue INPUT_WRITE_MODE; // check next file
				}
				// ask the remote side for the file state
				if(checkRemote == true)
				{
					nline = "FILE" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + "0" + "*" + fname;
					nline = nline + "|" + signCommand(nline) + "\r\n";
					try
					{	// send FILE command
						fstream.write(nline.getBytes());
						fstream.flush();
						// check FILE reply
						nline = freader.readLine();
						// check if we got a minimum reply
						if(nline == null)
						{
							rstate = 1;
							break INPUT_WRITE_MODE;
						}
						else if(nline.length() < 5)
						{
							rstate = 1;
							break INPUT_WRITE_MODE;
						}
						nline = parseSignedReply(nline.trim());
						if(nline == null)
						{
							rstate = 1;
							break INPUT_WRITE_MODE;
						}
						code = parseReplyCode(nline);
						if((code >= 200)
								&& (code < 300)
								)
						{	// file exists, get size
							try
							{
								tmpStr = nline.split(" ");
								if((tmpStr != null) && (tmpStr.length >= 6))
								{	// size and timestamp follow a non-zero flag
									if(Integer.parseInt(tmpStr[3]) != 0)
									{
										remoteSize = Long.parseLong(tmpStr[4]);
										Long.parseLong(tmpStr[5]);
										estate = (remoteSize > localSize);
									}
								}
							}
							catch(NumberFormatException e)
							{
								e.printStackTrace();
							}
						}
						xr += 3;
						yr += 7;
						// sanity check
						if(xr <= 0) { xr = 178; }
						if(yr <= 0) { yr = 23; }
					}
					catch(IOException e)
					{
						e.printStackTrace();
						failureCount += 1;
						rstate = 1;
						break INPUT_WRITE_MODE;
					}
				}
				try
				{
					lstream = new FileInputStream(lpath); // local filename
				}
				catch(FileNotFoundException e)
				{
					failureCount += 1;
					e.printStackTrace();
					continue INPUT_WRITE_MODE; // check next file
				}
				catch(Exception e)
				{
					e.printStackTrace();
					if(lstream != null) { lstream.close(); }
					failureCount += 1;
					continue INPUT_WRITE_MODE; // check next file
				}
				nline = "OPEN" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + "0" + "*" + fname;
				nline = nline + "|" + signCommand(nline) + "\r\n";
				try
				{
					// send OPEN command
					fstream.write(nline.getBytes());
					fstream.flush();
					// check OPEN reply
					nline = freader.readLine();
					if(nline == null)
					{
						lstream.close();
						rstate = 1;
						break INPUT_WRITE_MODE;
					}
					else if(nline.length() < 5)
					{
						lstream.close();
						rstate = 1;
						break INPUT_WRITE_MODE;
					}
					nline = parseSignedReply(nline.trim());
					if(nline == null)
					{
						lstream.close();
						rstate = 1;
						break INPUT_WRITE_MODE;
					}
					code = parseReplyCode(nline);
					if((code >= 300
							|| code < 200))
					{
						lstream.close(); // clean up
						failureCount += 1;
						continue INPUT_WRITE_MODE; // check next file
					}
					READ_DATA: for
					(
							;;
					)
					{	// read data from local file until EOF !
						// Each block is at most 512000 bytes, below the 522240 the receiver
						// accepts; a header naming the byte count goes first, then the raw bytes.
						nxt = lstream.read(fileData, 0, 512000);
						// send data
						xr += 11;
						yr += 3;
						// sanity check
						if(xr <= 0) { xr = 1355; }
						if(yr <= 0) { yr = 61; }
						//
						if(nxt <= 0) { break READ_DATA; } // done reading ? (send EOF)
						// send data !
						nline = "DATA" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + Integer.toString(nxt) + " " + "0";
						nline = nline + "|" + signCommand(nline) + "\r\n";
						fstream.write(nline.getBytes());
						fstream.flush();
						fstream.write(fileData, 0, nxt); // send data block
						fstream.flush();
					}
					// send EOF
					nline = "DEOF" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr) + " " + Long.toHexString(localTimestamp) + " " + "0";
					// DEOF carries the local modification time as hex seconds.
					nline = nline + "|" + signCommand(nline) + "\r\n";
					fstream.write(nline.getBytes());
					fstream.flush();
					successCount += 1;
				}
				catch(IOException e)
				{
					e.printStackTrace();
					lstream.close();
					rstate = 1;
					break INPUT_WRITE_MODE;
				}
				try
				{
					lstream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			} // end: iterate input list
			if(rstate == 0)
			{
				try
				{	// exit fmode
					xr += 7;
					yr += 1;
					// sanity check
					if(xr <= 0) { xr = 1355; }
					if(yr <= 0) { yr = 61; }
					// send EXIT command
					nline = "EXIT" + " " + Integer.toHexString(xr) + " " + Integer.toHexString(yr);
					nline = nline + "|" + signCommand(nline) + "\r\n";
					fstream.write(nline.getBytes());
					fstream.flush();
					// wait for a reply
					for(nxt = 0; nxt < JUMP_WAIT_TIMEOUT / READ_SLEEP_INTERVAL; nxt++)
					{
						// Polls up to 60 times at 50 ms, about 3 seconds in total, then closes
						// regardless of whether a reply came.
						if(freader.ready() == false)
						{
							Thread.sleep(READ_SLEEP_INTERVAL);
							continue;
						}
						// yeah!
						break;
					}
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			freader.close();
			fstream.close();
			pSocket.close();
			try
			{
				fileList.clear();
			}
			catch(UnsupportedOperationException e)
			{
				e.printStackTrace();
			}
			keyPrefix = "";
			keySuffix = "";
			fileList = null;
			// cleanup
			super.completePendingCommand();
			// Once the session starts this returns true unless it broke off; per-file results are
			// only in the success and failure counters.
			return (rstate == 0);
		} // end: prepare
	}
}
