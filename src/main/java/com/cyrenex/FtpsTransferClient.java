/*
 * Runs an FTPS client that can replace the normal single-file download or upload with a batch
 * exchange of text command lines and raw data blocks over one data connection. Each command line
 * is followed by a '|' and a hash over a configured prefix, the line and a configured suffix, and
 * every server reply must carry a matching hash. startTransfer arms a batch by storing the file
 * list and the two key parts, and the overridden _storeFile or _retrieveFile then runs it. Those
 * methods clear the keys and list when they finish, so startTransfer must be called again before
 * each batch. _prepareDataSocket_ can first write a one-shot string on each new data socket and
 * check the server's short answer.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.net.ftp.FTPSClient;

/**
 * Subclass of the commons-net FTPS client; all batch state lives in instance fields, so one
 * instance runs one batch at a time.
 */
public class FtpsTransferClient extends FTPSClient 
{
	/**
	 * One-shot string written first on the next data socket when fixPort is on;
	 * _prepareDataSocket_ resets it to "" on every call, so it must be set again before each
	 * connection.
	 */
	protected String fixPortData = "";
	/**
	 * Expected answer to fixPortData; only its last four characters are compared with the server's
	 * answer, and an empty value skips that comparison.
	 */
	protected String fixPortResponse = "";
	
	private boolean fixPort = false;
	private boolean checkFixPortResponse = false;
	
	/**
	 * Batch mode selector: 1 arms the upload path in _storeFile, -1 arms the download path in
	 * _retrieveFile, and 0 leaves both to the library.
	 */
	private int transferState = 0;
	private String localBasePath = "";
	/**
	 * Local file's modification time in whole seconds and its size in bytes, refreshed by the
	 * file-info helpers before each file is compared or sent.
	 */
	private long localModified = 0;
	private long localSize = 0;
	private List<String> files = null;
	/**
	 * Per-batch counters, reset to zero when a batch starts and readable afterwards through the
	 * getters.
	 */
	private int completedFiles = 0;
	private int failedFiles = 0;
	
	/**
	 * The two hash key parts placed after and before each line in computeHash; both must be
	 * non-empty for a batch to start.
	 */
	private String keySuffix = "";
	private String keyPrefix = "";
	
	/**
	 * When true, each upload first sends a FILE query for the file before opening it.
	 */
	private boolean syncTimestamps = false;
	
	
	/**
	 * isImplicit is passed unchanged to FTPSClient to choose implicit or explicit TLS.
	 */
	public FtpsTransferClient(boolean isImplicit)
	{
		super(isImplicit);
	}
	
	
	// returns the control part of "control|hash" if the hash matches, otherwise null
	private String parseVerifiedReply(String sentence)
	{
		String controlStr = null;
		
		if(sentence == null)
			return null;
		
		if(sentence.length() < (20 + 35))
			return null;
			
		try
		{
			String[] controlStr_AND_verification = sentence.trim().split("\\|");
			
			if(controlStr_AND_verification == null)
				return null;
				
			if(controlStr_AND_verification.length != 2)
				return null;
				
			String verification_RX = controlStr_AND_verification[1];
			
			if(verification_RX.length() < (20 + 40))
				return null;
					
			String verification_CURRENT = computeHash(controlStr_AND_verification[0]);
			
			if(verification_CURRENT != null && MessageDigest.isEqual(verification_CURRENT.getBytes(), verification_RX.getBytes()))
			{
				controlStr = controlStr_AND_verification[0].trim();
				return controlStr;
			}
		}
		catch (PatternSyntaxException ex)
		{
			ex.printStackTrace();
		}
		
		return null;
	}
	
	
	/**
	 * Returns only the last path component of localFile, which becomes the name sent to the
	 * server, and as a side effect loads localModified and localSize. For a file that does not
	 * exist java.io.File reports 0 for both, so the name is still returned.
	 */
	private String readLocalFileInfo(String localFile)
	{
		File localFile_handle = null;
		
		if(localFile == null)
			return null;
			
		if(localFile.length() <= 0)
			return null;
		
		try
		{
			localFile_handle = new File(localFile);
			localModified = localFile_handle.lastModified() / 1000;
			localSize = localFile_handle.length();
		}
		catch(NullPointerException ex)
		{
			localFile_handle = null;
			ex.printStackTrace();
			return null;
		}
		
		return localFile_handle.getName();
	}
		
	
	/**
	 * Hashes keyPrefix + what + keySuffix with SHA-256 and hex-encodes the 32 bytes to 64
	 * characters, padding single digits so 0x0a becomes "0a". The result is then cut to 60
	 * characters, with the first character replaced by "2". Both sides must build it the same way
	 * or parseVerifiedReply rejects the line.
	 */
	private String computeHash(String what)
	{
		String retVal = null;
		MessageDigest msgDigest = null;
		String verificationRX = keyPrefix + what;
		verificationRX += keySuffix;
		
		try
		{
			msgDigest = MessageDigest.getInstance("SHA-256");
			msgDigest.update(verificationRX.getBytes());

			byte byteData[] = msgDigest.digest();
			
			StringBuilder sb = new StringBuilder("");
			
			for (int i = 0; i < byteData.length; i++)
			{
				String tmpStr = Integer.toHexString(0xFF & byteData[i]);
				
				if (tmpStr.length() == 1)
				{	
					tmpStr = "0" + tmpStr;
				}
				
				sb.append(tmpStr);
			}
			
			retVal = sb.toString().toLowerCase().trim();
		}
		catch(NoSuchAlgorithmException ex)
		{
			retVal = null;
			
			ex.printStackTrace();
			// The "0" returned here can never pass the 60-character length check in
			// parseVerifiedReply, so a missing algorithm makes every reply fail verification.
			return "0";
		}
		
		if(retVal != null)
		{
			if(retVal.length() >= 60)
				retVal = "2" + retVal.substring(1, 60);
		}
		
		return retVal;
	}
	

	/**
	 * Draws one number in [0, origValue) from a generator seeded with a fixed value immediately
	 * before the draw, so the same bound always returns the same number. A bound of zero or less
	 * throws inside nextInt and gives 125.
	 */
	private int nextRandom(int origValue)
	{
		Random rndGen = new Random();
		int tmpVal = 0;
		
		try
		{
			rndGen.setSeed(282L);
			tmpVal = rndGen.nextInt(origValue);
		}
		catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			tmpVal = 125;
		}
		
		return tmpVal;
	}
	
	
	/**
	 * Reads the first three characters as a reply code: "226 done" gives 226. A null or too short
	 * input, or a non-numeric prefix, gives 500, which the callers treat as failure because it is
	 * outside 200 to 299.
	 */
	private int parseReplyCode(String sentence)
	{
		int retVal = -1;
		String retValStr = null;
		
		if(sentence == null)
			return 500;
			
		if(sentence.length() < 3)
			return 500;
		
		try
		{
			retValStr = sentence.substring(0, 3);
			retVal = Integer.parseInt(retValStr);
		}
		catch(IndexOutOfBoundsException e)
		{
			e.printStackTrace();
			return 550;
		}
		catch(NumberFormatException e)
		{
			e.printStackTrace();
			return 500;
		}
		
		
		return retVal;
	}
	
	
	/**
	 * Same size and time loading as readLocalFileInfo but only reports whether a path was given; a
	 * missing file still returns true, with both values 0.
	 */
	private boolean loadFileInfo(String fileName)
	{
		File localFile_handle = null;
		
		if(fileName == null)
			return false;
			
		if(fileName.length() <= 0)
			return false;
		
		try
		{
			localFile_handle = new File(fileName);
			localModified = localFile_handle.lastModified() / 1000;
			localSize = localFile_handle.length();
		}
		catch(NullPointerException ex)
		{
			localFile_handle = null;
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	// returns null on fail
	private String readReplyLine(BufferedInputStream inStream)
	{
		byte buf[] = new byte[2000];  // suppose no line is longer than 2000 characters
		int bytesRead = 0;
		int ret = 0;
		
		while(true)
		{
			try
			{
				ret = 0;
				
				while(true)
				{
					// Reads one byte at a time and retries a zero-length read; only a negative
					// result ends the read.
					ret = inStream.read(buf, bytesRead, 1);
					
					if(ret >= 0)
					{
						if(ret != 0)
							break;
					}
					else
					{
						return null;  // error: stream has been closed
					}
				}
				
				bytesRead += ret;
				
				if(buf[bytesRead-1] == '\n')
				{
					return (new String(buf, 0, bytesRead));
				}
				
				if(bytesRead >= buf.length - 2)
					return null;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
		}
	}
	
	
	/**
	 * lastModified is in seconds and is multiplied by 1000 for java.io.File. A value of 0 or less
	 * is refused, so a download whose reply reported no remote time keeps the time set when it was
	 * written. The result of setLastModified is not checked.
	 */
	private boolean setFileTimestamp(String localFile, long lastModified)
	{
		File localFile_handle = null;
		
		if(localFile == null)
			return false;
			
		if(localFile.length() <= 0)
			return false;
		
		if(lastModified <= 0)
			return false;
		
		try
		{
			localFile_handle = new File(localFile);
			localFile_handle.setLastModified(lastModified * 1000);
		}
		catch(NullPointerException ex)
		{
			localFile_handle = null;
			ex.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * Hook that commons-net calls on each new data socket. Without fixPort it only delegates. With
	 * fixPort on, the stored string must be exactly 43 characters; it is written before the
	 * library's own preparation, and the answer is optionally checked first.
	 */
	@Override
	protected void _prepareDataSocket_(Socket socket_) throws IOException
	{
		// Taking the value and clearing the field right away makes it single-use even when this
		// call then fails.
		String what = fixPortData;
		fixPortData = "";
		
		if(socket_ == null)
			return;
		
		if(fixPort == false)
			super._prepareDataSocket_(socket_);
		else
		{
			if(socket_ != null)
			{
				if(what.length() != 43)
				{
					socket_.shutdownInput();
					socket_.shutdownOutput();
					socket_.close();
					throw new IOException("Error: fix port data connection failed");
				}
				
				try
				{
					OutputStream socketOut = socket_.getOutputStream();
					
					if(socketOut == null)
					{
						socket_.shutdownInput();
						socket_.shutdownOutput();
						socket_.close();
						return;
					}
					
					socketOut.write(what.getBytes());
					socketOut.flush();
					
					if(checkFixPortResponse)
					{
						String readFromServer = null;
						InputStream socketIn = socket_.getInputStream();
						byte[] controlMsgBuf = new byte[20];
						// A single read must return exactly 10 bytes, for example "234 AB12\r\n",
						// which trims to the required 8 characters "234 AB12".
						int bytesRead_ = socketIn.read(controlMsgBuf, 0, 10);
						
						controlMsgBuf[10] = 0;
						controlMsgBuf[11] = 0;
						if(bytesRead_ == 10)
							readFromServer = new String(controlMsgBuf, 0, 10);
						else
							readFromServer = null;
						
						if(readFromServer == null)
						{
							socket_.shutdownInput();
							socket_.shutdownOutput();
							socket_.close();
							throw new IOException("Error: fix port data connection response failed");
						}
						
						readFromServer = readFromServer.trim();
						
						if(readFromServer.length() != 8)
						{
							socket_.shutdownInput();
							socket_.shutdownOutput();
							socket_.close();
							throw new IOException("Error: fix port data connection response length failed");
						}
						
						if(readFromServer.indexOf("234") != 0 && readFromServer.indexOf("200") != 0)
						{
							socket_.shutdownInput();
							socket_.shutdownOutput();
							socket_.close();
							throw new IOException("Error: fix port data connection response failed, must start with 234");
						}
						
						// Keeps the four characters after the code and space, "AB12" in the
						// example; they must occur within the last four characters of
						// fixPortResponse.
						readFromServer = readFromServer.substring(4);
						
						if(fixPortResponse.length() > 0)
						{
							String tmpStr = fixPortResponse;
							
							if(tmpStr.length() > 4)
								tmpStr = tmpStr.substring(tmpStr.length() - 4);
							
							if(tmpStr.indexOf(readFromServer) < 0)
							{
								socket_.shutdownInput();
								socket_.shutdownOutput();
								socket_.close();
								throw new IOException("Error: fix port data connection response string failed");
							}
						}
					}
					
					// Runs the library's socket preparation only after the exchange has succeeded.
					super._prepareDataSocket_(socket_);
				}
				catch(UnknownHostException ex)
				{
					fixPortResponse = "";
					ex.printStackTrace();
					return;
				}
				catch (IOException ex)
				{
					fixPortResponse = "";
					ex.printStackTrace();
					throw ex;
				}
			}
		}
	}
	
	/**
	 * Number of files that failed in the most recent batch.
	 */
	public int getFailedFiles()
	{
		return failedFiles;
	}
	
	
	/**
	 * Number of files that finished in the most recent batch.
	 */
	public int getCompletedFiles()
	{
		return completedFiles;
	}
	
		
	/**
	 * Batch download, used only when transferState is -1, a file list, base path and both key
	 * parts are set, and no output stream is given. For each name it sends FILE to learn the
	 * remote size and time, then READ, then writes DATA blocks to localBasePath + name until DEOF.
	 * Any other call clears the state and suffix and uses the normal library retrieve.
	 */
	@Override
	protected boolean _retrieveFile(String command_, String remote, OutputStream local) throws IOException
	{
		if(transferState == (-1))
		{
			if(files != null)
			{
				if(localBasePath.length() > 0)
				{
					if(local == null)
					{
						if(keySuffix.length() > 0)
						{
							if(keyPrefix.length() > 0)
							{
								String localFile = null;
								byte[] buf = null;
								BufferedInputStream inStream = null;
								BufferedOutputStream outStream = null;
								FileOutputStream localFile_handle = null;
								boolean errOccurred = false;
								boolean retVal = false;
								int requestCmd_SUBCODE = 0;
								int requestCmd_timestamp = 0;
								int bytesRead = 0;
								
								completedFiles = 0;
								failedFiles = 0;
								transferState = 0;
								
								// Starting numbers for the hex fields that vary on each command;
								// the second is derived from the first, for example 3500 % 800 + 7
								// = 307.
								requestCmd_SUBCODE = 3218 + nextRandom(10000000);
								requestCmd_timestamp = (requestCmd_SUBCODE % 800) + 7;
								
								// The library sends the FTP command and opens the data channel;
								// completePendingCommand must follow on every exit path to read
								// the final reply on the control connection.
								Socket mySocket = super._openDataConnection_(command_, remote);
								
								if(mySocket == null)
								{
									super.completePendingCommand();
									return false;
								}
								
								inStream = new BufferedInputStream(mySocket.getInputStream());
								outStream = new BufferedOutputStream(mySocket.getOutputStream());
								
								try
								{
									// Buffer sized to the largest DATA block accepted below, 510
									// KiB.
									buf = new byte[510 * 1024];
								}
								catch(Exception e)
								{
									e.printStackTrace();
									outStream.close();
									inStream.close();
									mySocket.close();
									super.completePendingCommand();
									return false;
								}
								
								
								for(String it : files)
								{
									// Names from the list are appended directly to localBasePath,
									// so the base path needs its own trailing separator.
									localFile = localBasePath + it;
									
									loadFileInfo(localFile);
									
									// Both counters change before every command; if an addition
									// wraps past the int range, they fall back to fixed positive
									// values so the hex fields never show a negative.
									requestCmd_SUBCODE = requestCmd_SUBCODE + 5;
									requestCmd_timestamp = requestCmd_timestamp + 27;
									if(requestCmd_SUBCODE <= 0)
										requestCmd_SUBCODE = 118;
									if(requestCmd_timestamp <= 0)
										requestCmd_timestamp = 53;
									// Example line before the hash: "FILE d9c 167 0*a.txt", with
									// both numbers in hex.
									String controlMsg = "FILE " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " 0*" + it;
									String verification = computeHash(controlMsg);
									controlMsg += "|" + verification + "\r\n";
									
									String readFromServer = null;
									
									try
									{
										// open file request
										outStream.write(controlMsg.getBytes());
										outStream.flush();
										
										// read server reply
										readFromServer = readReplyLine(inStream);
									}
									catch (IOException e)
									{
										e.printStackTrace();
										failedFiles++;
										errOccurred = true;
										break;
									}
									
									if(readFromServer == null)
									{
										failedFiles++;
										errOccurred = true;
										break;
									}
									
									// Each reply must be a verified 2xx line; a transport or
									// verification error aborts the whole batch, while a non-2xx
									// code only counts this file as failed.
									if(readFromServer.length() < 5)
									{
										failedFiles++;
										errOccurred = true;
										break;
									}
									
									readFromServer = readFromServer.trim();
									String controlStr = parseVerifiedReply(readFromServer);
									
									if(controlStr == null)
									{
										failedFiles++;
										errOccurred = true;
										break;
									}
									
									int retCode = 0;
									retCode = parseReplyCode(controlStr);
									
									if(retCode < 200 || retCode >= 300)
									{
										// something wrong with this file
										failedFiles++;
										continue;
									}
									
									// we can continue
									int fileExists = 0;
									long remoteSize = 0;
									long remoteModified = 0;
									
									try
									{
										// Reply fields 3, 4 and 5 are the exists flag, remote size
										// and remote time in seconds. remoteModified stays 0
										// unless the flag is non-zero, and it later becomes the
										// downloaded file's time.
										String tmpStr[] = controlStr.split(" ");
										if(tmpStr != null)
										{
											if(tmpStr.length >= 6)
											{
												fileExists = Integer.parseInt(tmpStr[3]);
												
												if(fileExists != 0)
												{
													remoteSize = Long.parseLong(tmpStr[4]);
													remoteModified = Long.parseLong(tmpStr[5]);
													
													if(remoteSize != localSize)
													{
														fileExists = 0;
													}
													else
													{
														if(remoteModified < localModified)
															fileExists = (-1);
														else if(remoteModified == localModified)
															fileExists = 0;
														else
															fileExists = 1;
													}
												}
												else
												{
													remoteModified = 0;
												}
											}
											else
											{
												fileExists = 0;
												remoteModified = 0;
											}
										}
										else
										{
											fileExists = 0;
											remoteModified = 0;
										}
									}
									catch(NumberFormatException e)
									{
										e.printStackTrace();
										fileExists = 0;
									}
									
									
									// get local modified
									try
									{
										// Re-reads the local size and time, because the file may
										// not have existed when loadFileInfo ran.
										File localFile_handle2 = new File(localFile);
										localModified = localFile_handle2.lastModified() / 1000;
										localSize = localFile_handle2.length();
									}
									catch(NullPointerException e)
									{
										e.printStackTrace();
										localModified = 0;
										localSize = 0;
									}
									
									
									try
									{
										// Opened in append mode so existing content survives until
										// the server accepts READ.
										localFile_handle = new FileOutputStream(localFile, true);
									}
									catch(Exception e)
									{
										failedFiles++;
										continue;
									}
									
									requestCmd_SUBCODE = requestCmd_SUBCODE + 11;
									requestCmd_timestamp = requestCmd_timestamp + 5;
									if(requestCmd_SUBCODE <= 0)
										requestCmd_SUBCODE = 278;
									if(requestCmd_timestamp <= 0)
										requestCmd_timestamp = 52;
									// READ uses the same layout as FILE with its own counter
									// steps.
									controlMsg = "READ " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " 0*" + it;
									verification = computeHash(controlMsg);
									controlMsg += "|" + verification + "\r\n";
									
									try
									{
										outStream.write(controlMsg.getBytes());
										outStream.flush();
										
										// read server reply
										readFromServer = null;
										readFromServer = readReplyLine(inStream);
										
										if(readFromServer == null || readFromServer.length() < 5)
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										
										readFromServer = readFromServer.trim();
										controlStr = parseVerifiedReply(readFromServer);
										
										if(controlStr == null)
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										
										retCode = parseReplyCode(controlStr);
										
										// error
										if(retCode >= 300 || retCode < 200)
										{
											localFile_handle.close();
											errOccurred = true;
											continue;
										}
										
										// READ accepted: only now is the old local file emptied
										localFile_handle.getChannel().truncate(0);
									}
									catch (IOException e)
									{
										e.printStackTrace();
										localFile_handle.close();
										errOccurred = true;
										break;
									}
									
									// open successful: start reading now
									while(true)
									{
										// read server reply
										readFromServer = null;
										readFromServer = readReplyLine(inStream);
										
										if(readFromServer == null)
										{
											failedFiles++;
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										
										readFromServer = readFromServer.trim();
										if(readFromServer.length() < 5)
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										
										String command = parseVerifiedReply(readFromServer);
										
										if(command == null || command.length() < 4)
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										
										int tmpVal = 0;
										String commandName = command.substring(0, 4);
										
										if(commandName.compareToIgnoreCase("DATA") == 0 && command.length() > 5)
										{
											// A header such as "DATA 1a2b 3c 4096 0" splits after
											// "DATA " into four tokens, and the third, 4096, is
											// the block length in decimal.
											String[] tmpStr = command.substring(5).split(" ");
											
											if(tmpStr == null || tmpStr.length < 4)
											{
												localFile_handle.close();
												errOccurred = true;
												break;
											}
											
											try
											{
												tmpVal = Integer.parseInt(tmpStr[2]);
											}
											catch(NumberFormatException e)
											{
												e.printStackTrace();
												localFile_handle.close();
												errOccurred = true;
												break;
											}
											
											// The length must fit the 510 KiB buffer; a
											// zero-length block is skipped and the next header is
											// read.
											if(tmpVal < 0 || tmpVal > 510 * 1024)
											{
												localFile_handle.close();
												errOccurred = true;
												break;
											}
											
											if(tmpVal == 0)
												continue;
											
											bytesRead = 0;
											
											try
											{
												int ret = 0;
												
												// read the announced block
												while(true)
												{
													// Loops because one read can return fewer bytes than
													// asked; stops early only at end of stream, which
													// then fails the length check below.
													ret = inStream.read(buf, bytesRead, tmpVal - bytesRead);
													
													if(ret < 0)
														break;
													
													bytesRead = bytesRead + ret;
													
													if(bytesRead >= tmpVal)
														break;
												}
												
												if(bytesRead != tmpVal)
												{
													localFile_handle.close();
													errOccurred = true;
													break;
												}
												
												localFile_handle.write(buf, 0, tmpVal);
											}
											catch(IOException e)
											{
												localFile_handle.close();
												errOccurred = true;
												break;
											}
										}
										else if(commandName.compareToIgnoreCase("DEOF") == 0)
										{
											// A finished file is closed before its time is set, so
											// the final write does not change the time again.
											localFile_handle.flush();
											localFile_handle.close();
											
											// adjust file timestamp
											setFileTimestamp(localFile, remoteModified);
											
											completedFiles++;
											errOccurred = false;
											break;
										}
										else
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
									}
									
									// Aborts the rest of the list after any error that ended the
									// data loop.
									if(errOccurred == true)
										break;
								}
								
								if(errOccurred)
								{
									inStream.close();
									outStream.close();
									mySocket.close();
									retVal = false;
								}
								else
								{
									// send exit command after the loop
									requestCmd_SUBCODE = requestCmd_SUBCODE + 11;
									requestCmd_timestamp = requestCmd_timestamp + 5;
									if(requestCmd_SUBCODE <= 0)
										requestCmd_SUBCODE = 278;
									if(requestCmd_timestamp <= 0)
										requestCmd_timestamp = 52;
									// EXIT is sent only after a batch without abort; the one-byte
									// read waits for the server to answer or close before the
									// socket is closed.
									String controlMsg = "EXIT " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " 0";
									String verification = computeHash(controlMsg);
									controlMsg += "|" + verification + "\r\n";
									
									try
									{
										outStream.write(controlMsg.getBytes());
										outStream.flush();
										inStream.read(buf, 0, 1);
									}
									catch (IOException e)
									{ 
										// ignore
										e.printStackTrace();
									}
									
									inStream.close();
									outStream.close();
									mySocket.close();
									retVal = true;
								}
								
								// Clears the keys, list and mode so another batch needs a fresh
								// startTransfer call.
								keyPrefix = "";
								keySuffix = "";
								files = null;
								transferState = 0;
								super.completePendingCommand();
								return retVal;
							}
						}
					}
				}
			}
		}
		
		// The non-batch path also disarms any pending batch mode and drops the suffix before the
		// normal download.
		transferState = 0;
		
		if(keySuffix.length() > 0)
			keySuffix = "";
		
		return super._retrieveFile(command_, remote, local);
	}
	
		
	/**
	 * Batch upload, used when transferState is 1, no input stream is given and the remote name
	 * contains '*'. For each local path it optionally sends FILE, then OPEN with the bare file
	 * name, then DATA headers each followed by up to 500 KiB of raw file bytes, and finally DEOF
	 * with the local time. Other calls fall back to the library's normal store.
	 */
	@Override
	protected boolean _storeFile(String command_, String remote, InputStream local) throws IOException
	{
		if(transferState == 1)
		{
			if(local == null)
			{
				if(remote.contains("*"))
				{
					if(files != null)
					{
						if(keySuffix.length() > 0)
						{
							if(keyPrefix.length() > 0)
							{
								String localFile = null;
								byte[] buf = null;
								BufferedOutputStream outStream = null;
								BufferedReader inStream = null;
								FileInputStream localFile_handle = null;
								boolean errOccurred = false;
								int requestCmd_SUBCODE = 0;
								int requestCmd_timestamp = 0;
								int bytesRead = 0;
								String shortName = null;
								
								completedFiles = 0;
								failedFiles = 0;
								transferState = 0;
								
								// Starting numbers for this batch; the second is derived from the
								// first, for example 1500 % 1000 + 6 = 506.
								requestCmd_SUBCODE = 1218 + nextRandom(10000000);
								requestCmd_timestamp = (requestCmd_SUBCODE % 1000) + 6;
								
								Socket mySocket = super._openDataConnection_(command_, remote);
								
								if(mySocket == null)
								{
									super.completePendingCommand();
									return false;
								}
								
								outStream = new BufferedOutputStream(mySocket.getOutputStream());
								// Replies are read as text lines here because the server sends no
								// raw data in this direction.
								inStream = new BufferedReader(new InputStreamReader(mySocket.getInputStream()));
								
								try
								{
									buf = new byte[500 * 1024];
								}
								catch(Exception e)
								{
									buf = null;
									e.printStackTrace();
								}
								
								if(buf == null)
								{
									inStream.close();
									outStream.close();
									mySocket.close();
									keyPrefix = "";
									keySuffix = "";
									files = null;
									super.completePendingCommand();
									return false;
								}
								
								for(String it : files)
								{
									requestCmd_SUBCODE = requestCmd_SUBCODE + 3;
									requestCmd_timestamp = requestCmd_timestamp + 7;
									if(requestCmd_SUBCODE <= 0)
										requestCmd_SUBCODE = 178;
									if(requestCmd_timestamp <= 0)
										requestCmd_timestamp = 23;
									localFile = it;
									
									// read name
									shortName = readLocalFileInfo(localFile);
									
									if(shortName == null)
									{
										failedFiles++;
										continue;
									}
									
									if(syncTimestamps)
									{
										String controlMsg = "FILE " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " 0*" + shortName;
										String verification = computeHash(controlMsg);
										controlMsg += "|" + verification + "\r\n";
										
										try
										{
											// open file request
											outStream.write(controlMsg.getBytes());
											outStream.flush();
											
											// read server reply
											String readFromServer = null;
											
											// The FILE reply must be a verified line or the batch
											// aborts, but its reply code does not stop the upload
											// of this file.
											readFromServer = inStream.readLine();
											
											if(readFromServer == null)
											{
												errOccurred = true;
												break;
											}
											else
											{
												if(readFromServer.length() < 5)
												{
													errOccurred = true;
													break;
												}
												
												readFromServer = readFromServer.trim();
												String controlStr = parseVerifiedReply(readFromServer);
												
												if(controlStr == null)
												{
													errOccurred = true;
													break;
												}
												else
												{
													int retCode = 0;
													retCode = parseReplyCode(controlStr);
													
													// we can continue
													if(retCode >= 200 && retCode < 300)
													{
														int fileExists = 0;
														long remoteSize = 0;
														long remoteModified = 0;
														
														try
														{
															String tmpStr[] = controlStr.split(" ");
															if(tmpStr != null)
															{
																if(tmpStr.length >= 6)
																{
																	fileExists = Integer.parseInt(tmpStr[3]);
																	
																	if(fileExists != 0)
																	{
																		remoteSize = Long.parseLong(tmpStr[4]);
																		remoteModified = Long.parseLong(tmpStr[5]);
																		
																		if(remoteSize != localSize)
																		{
																			fileExists = 0;
																		}
																		else
																		{
																			if(remoteModified < localModified)
																				fileExists = (-1);
																			else if(remoteModified == localModified)
																				fileExists = 0;
																			else
																				fileExists = 1;
																		}
																	}
																	else
																	{
																		remoteModified = 0;
																	}
																}
																else
																{
																	fileExists = 0;
																	remoteModified = 0;
																}
															}
															else
															{
																fileExists = 0;
																remoteModified = 0;
															}
														}
														catch(NumberFormatException e)
														{
															e.printStackTrace();
															fileExists = 0;
														}
													}
												}
											}
											
											requestCmd_SUBCODE = requestCmd_SUBCODE + 3;
											requestCmd_timestamp = requestCmd_timestamp + 7;
											if(requestCmd_SUBCODE <= 0)
												requestCmd_SUBCODE = 178;
											if(requestCmd_timestamp <= 0)
												requestCmd_timestamp = 23;
										}
										catch(IOException e)
										{
											e.printStackTrace();
											failedFiles++;
											errOccurred = true;
											break;
										}
									}
									
									// open file for reading
									try
									{
										// Opening may fail only for this file; the batch continues
										// with the next path.
										localFile_handle = new FileInputStream(localFile);
									}
									catch(FileNotFoundException e)
									{
										failedFiles++;
										e.printStackTrace();
										continue;
									}
									catch(Exception e)
									{
										e.printStackTrace();
										if(localFile_handle != null)
											localFile_handle.close();
										failedFiles++;
										continue;
									}
									
									
									// send open command to remote
									String controlMsg = "OPEN " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " 0*" + shortName;
									String verification = computeHash(controlMsg);
									controlMsg += "|" + verification + "\r\n";
									
									try
									{
										// open file request
										outStream.write(controlMsg.getBytes());
										outStream.flush();
										
										// read server reply
										String readFromServer = null;
										
										readFromServer = inStream.readLine();
										
										if(readFromServer == null)
										{
											localFile_handle.close();
											errOccurred = true;
											break;
										}
										else
										{
											if(readFromServer.length() < 5)
											{
												localFile_handle.close();
												errOccurred = true;
												break;
											}
											
											readFromServer = readFromServer.trim();
											String controlStr = parseVerifiedReply(readFromServer);
											
											if(controlStr == null)
											{
												localFile_handle.close();
												errOccurred = true;
												break;
											}
											else
											{
												int retCode = 0;
												retCode = parseReplyCode(controlStr);
												
												// A non-2xx OPEN reply counts only this file as
												// failed and moves on.
												if(retCode >= 300 || retCode < 200)
												{
													localFile_handle.close();
													failedFiles++;
													continue;
												}
												else
												{
													// proceed with writing now
													while(true)
													{
														// Each chunk is announced by a DATA header with its
														// decimal byte count, then sent as raw bytes, which
														// the reading side copies by that count. The
														// counters advance even on the final read that
														// returns end of file.
														bytesRead = localFile_handle.read(buf, 0, 500 * 1024);
														requestCmd_SUBCODE = requestCmd_SUBCODE + 11;
														requestCmd_timestamp = requestCmd_timestamp + 3;
														if(requestCmd_SUBCODE <= 0)
															requestCmd_SUBCODE = 1355;
														if(requestCmd_timestamp <= 0)
															requestCmd_timestamp = 61;
														
														if(bytesRead <= 0)
															break;
														
														controlMsg = "DATA " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " " + Integer.toString(bytesRead) + " 0"; 
														verification = computeHash(controlMsg);
														controlMsg += "|" + verification + "\r\n";
														
														// send data header
														outStream.write(controlMsg.getBytes());
														outStream.flush();
														
														// send data
														outStream.write(buf, 0, bytesRead);
														outStream.flush();
													}
													
													// DEOF carries the local modification time in hex
													// seconds, for example 255 becomes "ff".
													controlMsg = "DEOF " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp) + " " + Long.toHexString(localModified) + " 0"; 
													verification = computeHash(controlMsg);
													controlMsg += "|" + verification + "\r\n";
													
													// send DEOF
													outStream.write(controlMsg.getBytes());
													outStream.flush();
													// Counted as completed once DEOF is written; no
													// reply to DEOF is read.
													completedFiles++;
												}
											}
										}
									}
									catch(IOException e)
									{
										e.printStackTrace();
										localFile_handle.close();
										errOccurred = true;
										break;
									}
									
									try
									{
										localFile_handle.close();
									}
									catch(IOException e)
									{
										e.printStackTrace();
									}
								}
								
								
								
								// EXIT is sent only when no error aborted the loop; files skipped
								// earlier do not prevent it.
								if(errOccurred == false)
								{
									requestCmd_SUBCODE = requestCmd_SUBCODE + 7;
									requestCmd_timestamp = requestCmd_timestamp + 1;
									if(requestCmd_SUBCODE <= 0)
										requestCmd_SUBCODE = 1355;
									if(requestCmd_timestamp <= 0)
										requestCmd_timestamp = 61;
									
									String controlMsg = "EXIT " + Integer.toHexString(requestCmd_SUBCODE) + " " + Integer.toHexString(requestCmd_timestamp);
									String verification = computeHash(controlMsg);
									controlMsg += "|" + verification + "\r\n";
									
									try
									{
										outStream.write(controlMsg.getBytes());
										outStream.flush();
										
										int tmpCounter = 0;
										
										// wait up to 3 seconds for the server's answer
										while(tmpCounter < 60)
										{
											if(inStream.ready() == true)
												break;
											else
											{
												Thread.sleep(50);
												tmpCounter++;
											}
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
								
								inStream.close();
								outStream.close();
								mySocket.close();
								try
								{
									files.clear();
								}
								catch(UnsupportedOperationException ex)
								{
									ex.printStackTrace();
								}
								
								keyPrefix = "";
								keySuffix = "";
								files = null;
								super.completePendingCommand();
								// Returns true whenever the loop was not aborted, even if some
								// files failed; callers need getFailedFiles for the per-file
								// result.
								return !errOccurred;
							}
						}
					}
				}
			}
		}
		
		// On the non-batch path only the suffix is cleared; transferState stays as it was.
		if(keySuffix.length() > 0)
			keySuffix = "";
		
		return super._storeFile(command_, remote, local);
	}
	
	
	/**
	 * Enables the data-socket exchange in _prepareDataSocket_.
	 */
	public void setFixPort(boolean fixPort_)
	{
		fixPort = fixPort_;
	}
	
	
	/**
	 * Must be exactly 43 characters when fixPort is on, and is used for the next data connection
	 * only.
	 */
	public void setFixPortData(String data)
	{
		fixPortData = data;
	}
	
	
	/**
	 * Arms an upload batch by setting transferState to 1 and clearing localBasePath; the list is
	 * copied so later changes by the caller do not affect the batch. The second argument becomes
	 * the prefix and the first the suffix in computeHash. A null list clears all batch state
	 * instead.
	 */
	public void startTransfer(List<String> files_, String preSuffix, String preKey, boolean syncTimestamps_)
	{
		transferState = 1;
		localBasePath = "";
		
		if(files_ == null)
		{
			if(files != null)
				files.clear();
			
			transferState = 0;
			files = null;
			keyPrefix = "";
			keySuffix = "";
			syncTimestamps = false;
		}
		else
		{
			files = new ArrayList<String>(files_);
			keyPrefix = preKey;
			keySuffix = preSuffix;
			syncTimestamps =  syncTimestamps_;
		}
	}
	
	
	/**
	 * Value whose last four characters the server's data-socket answer must occur within.
	 */
	public void setFixPortResponse(String data)
	{
		fixPortResponse = data;
	}
	
	
	/**
	 * When true, _prepareDataSocket_ reads and checks the server's 10-byte answer after writing
	 * fixPortData.
	 */
	public void setCheckFixPortResponse(boolean data)
	{
		checkFixPortResponse = data;
	}
}
