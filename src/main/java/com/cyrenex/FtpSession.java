/*
 * Keeps one FTP or FTPS control session to a server with an extended command set and wraps the
 * commands the rest of the program uses. The constructor picks one of two client objects by the
 * isFtps flag, and every method branches on useSecure to reach it. connect must run before the
 * other calls: it logs in with a password derived from the server's challenge, may check a shake
 * code and a reverse key, reads the HTTP port and builds the ftp and http URLs. Transfers and
 * listings first call prepareDataConnection to arm a per-connection token. sendCommand and
 * changeDirectory reconnect once and restore currentDir. The static pendingMap is shared by every
 * instance, so each new mapping releases the previous one.
 */
package com.cyrenex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.util.TrustManagerUtils;

public class FtpSession {
	
	/**
	 * Shared by all instances: holds the last path returned by a MAPF or MAPS reply, which the
	 * next mapping call, queryMapName or connect releases with RMAP and then clears; an empty
	 * string means nothing is pending.
	 */
	public static String pendingMap = "";
	
	
	public String ftpUrl;
	/**
	 * Same host as ftpUrl but with the http or https scheme and the HTTP port the server reported,
	 * written only when it is not the scheme's default.
	 */
	public String httpUrl;
	/**
	 * "http" or "https", chosen by the reply code of the HTTP command in connect.
	 */
	public String scheme;
	/**
	 * Host, in brackets for IPv6, plus ":httpPort" under the same rule as httpUrl; it carries no
	 * scheme.
	 */
	public String hostWithPort;
	public String authority;
	/**
	 * Like httpUrl but built from the configured host rather than from the remote socket address.
	 */
	public String baseUrl;
	/**
	 * Set when the HTTP reply code is between 201 and 211 or equals 256; it decides the scheme and
	 * whether port 443 is left out of the URLs.
	 */
	public boolean httpsEnabled;
	/**
	 * Set when the address used for the URLs contains two or more colons, which connect treats as
	 * an IPv6 literal.
	 */
	public boolean ipv6Host = false;
	
	/**
	 * The password or, when the fifth field of the MKY1 reply is "1", its hashWithDomain value;
	 * this is what deriveKey and the MD5 login path hash.
	 */
	public String passwordKey;
	/**
	 * Set from the fifth field of the HTTP reply and cleared again by a positive fourth field, a
	 * refused MODC or a refused RESP; with sessionTokenEnabled it makes prepareDataConnection
	 * exchange a token before each transfer.
	 */
	public boolean channelEncrypted = false;
	/**
	 * Sixth field of the HTTP reply, or 0 when that field is missing or not a number.
	 */
	public int httpMode = 0;
	/**
	 * Starts true from the constructor; connect keeps it true only when ROOT answers with reply
	 * code 201.
	 */
	public boolean rootAccess = false;
	
	/**
	 * First read from the second "|" field of the MKY1 reply, then replaced by the second word of
	 * a positive ROOT reply; the thresholds 231, 235, 241, 261 and 271 used below are compared
	 * against it.
	 */
	public int serverVersion = 0;
	
	/**
	 * Seventh field of the HTTP reply, 0 when it does not parse.
	 */
	public int serverFlags = 0;
	
	/**
	 * Only together with a serverVersion of at least 241 does this make deriveKey fill sessionKey,
	 * send "1" with the HTTP command and let the mapping methods rewrite paths.
	 */
	public boolean enhancedAuth = false;
	
	/**
	 * Progress or failure text written step by step by connect and reset to "No Error." at the
	 * start of each connect, so after a thrown exception it names the last step reached.
	 */
	public String errorMessage = "";
	/**
	 * Static, so changing it alters the ordering of FtpFileComparator for every session at once.
	 */
	public static boolean sortByByteLength = true;
	public String lastReply = "";
	public boolean enabled = true;
	
	
	/**
	 * Fixed by the constructor: each method uses secureClient when true and plainClient otherwise,
	 * and only the chosen client is created.
	 */
	private boolean useSecure;
	private FtpsTransferClient secureClient;
	private SignedFtpClient plainClient;
	
	/**
	 * Reused by listFiles: each call clears and refills the same list, so a list returned earlier
	 * changes under the caller on the next listing.
	 */
	private List<FTPFile> fileList;
	
	/**
	 * Byte count summed by uploadFile; uploadWithStats and uploadIfChanged reset it to zero before
	 * their upload.
	 */
	private double transferredBytes;
	
	/**
	 * Zero until connect reads it from the HTTP reply, where invalid values become 80; while it is
	 * zero or less the mapping and user-info queries return an empty string.
	 */
	public int httpPort;
	
	/**
	 * Last directory the server reported; sendCommand and changeDirectory return to it after
	 * reconnecting, and disconnect resets it to "/".
	 */
	public String currentDir = "/";
	
	public String host = "";
	
	public int port = 21;
	
	public String userName;
	public String password;
	
	/**
	 * A non-empty value makes connect run the RSPC reverse check after login.
	 */
	public String reverseVerifyKey = "";
	/**
	 * The constructor overwrites this default with false; connect sets it true when the MKY1 reply
	 * asks for it, which changes the password form that deriveKey and the SALT step hash.
	 */
	public boolean useLegacyHash = true;
	
	/**
	 * First 36 hex characters produced by deriveKey on enhanced servers; rewriteMapPath leaves
	 * paths untouched while this is shorter than 36.
	 */
	public String sessionKey = "";
	
	/**
	 * Updated before commands are sent; isConnected sends a NOOP only after more than 65 seconds
	 * without activity.
	 */
	long lastActivityTime = 0L;
	
	/**
	 * Stores the connection settings and normalises them: brackets are stripped from the host, a
	 * null reverse key becomes "", a negative shakeCode becomes 0, and a port outside 1 to 65534
	 * becomes 21, so 0, 65535 and 70000 all end up as 21. Only the client matching isFtps is
	 * created, and the URL fields stay empty until connect fills them.
	 */
	public FtpSession( String host , String userName , String passWord , int port , long shakeCode ,String reverseKey, boolean usePASV,boolean encryptChannel , boolean clearHandShake, boolean isFtps , boolean acceptEncryptType3 , boolean enhancedAuth4) {
		
		this.enhancedAuth = enhancedAuth4;
		// "[::1]" is kept as "::1"; connect adds the brackets back when it builds the URLs.
		String sHost = host.replace("[", "").replace("]", "");
		
		ftpUrl = "";
		httpUrl = "";
		scheme = "";
		hostWithPort = "";
		authority = "";
		baseUrl = "";
		httpsEnabled = false;
		ipv6Host = false;
		// With this false, deriveKey applies hashWithDomain to the password itself, unless connect
		// later switches legacy hashing on.
		useLegacyHash = false;
		
		passwordKey = passWord;
		channelEncrypted = false;
		
		httpMode = 0;
	
		rootAccess = true;
		
		serverVersion = 1;
		
		this.host = sHost;
		this.userName = userName;
		this.password = passWord;
		this.port = port;
		this.shakeCode = shakeCode;
		this.reverseVerifyKey = reverseKey;
		if ( reverseKey == null ) {
			this.reverseVerifyKey = "";
		}
		
		// acceptEncryptType3 is kept as sessionTokenEnabled; it and channelEncrypted must both be
		// true before connect sends MODC and before prepareDataConnection exchanges tokens.
		this.sessionTokenEnabled = acceptEncryptType3;
		
		if ( shakeCode < 0 ) {
			this.shakeCode = 0;
		}
		
		if ( port <= 0 || port >= 65535 ) {
			this.port = 21;
		}
		
		// clearHandShake skips the MKY1, HTTP and SALT steps of connect and sets httpPort to 0.
		noHandshake = clearHandShake;
		
		httpPort = 0;
		
		// The unselected client stays null for the life of the session, because useSecure is not
		// changed after this point.
		if ( isFtps == false ) {
			this.useSecure = false;
			plainClient = new SignedFtpClient();
		} else {
			this.useSecure = true;
			secureClient = new FtpsTransferClient( false );
		}
		
		fileList = new ArrayList<>();
		this.errorMessage = "No Error.";

	}
	
	/**
	 * When nonzero, connect requires the server to present this same value, either as hex in the
	 * MKY1 reply or as a decimal number in the SHAK reply.
	 */
	public long shakeCode = 0L;
	private boolean sessionTokenEnabled;
	private boolean noHandshake;
	/**
	 * FTPS only: selects PROT P instead of C and the CONS command instead of CONN, and while it is
	 * set prepareDataConnection resends PROT P before each transfer.
	 */
	public boolean protectedDataChannel = false;
	/**
	 * When set before connect and the channel is encrypted, connect sends RESP 1; setResponseMode
	 * also passes it on to the client.
	 */
	public boolean responseMode = false;
	
	/**
	 * Stores one local file under its own name in the server's current directory. The byte count
	 * comes from available() on the fresh stream. prepareDataConnection must succeed first because
	 * it arms the token for the data connection; if it fails, the stream is closed and an
	 * IOException is thrown. The finally block closes the stream whether storeFile returns or
	 * throws.
	 */
	private boolean uploadFile(File uploadFile) throws IOException {		
		
		lastActivityTime = System.currentTimeMillis();
		
		InputStream input;		
		input = new FileInputStream( uploadFile );
		
		transferredBytes = transferredBytes + ( input.available() / 1.0 );
		
		boolean flag = prepareDataConnection();
		if ( flag == false ) {
			input.close();
			throw new IOException("Fix port data connection prepare failed" );
		}
		
		boolean success;
		try {
			if ( useSecure == false ) {
				success = plainClient.storeFile( uploadFile.getName(), input);
			} else {
				success = secureClient.storeFile( uploadFile.getName(), input);
			}
		} finally {
			input.close();
		}
		
		return success;
		
	}
	
	// Inserts a short hash of the session key into "dir/name_a_b.ext" map paths.
	private String rewriteMapPath(String strMapValue) {
		
		if ( strMapValue == null ) {
			return null;
		}
		
		// Nothing changes unless the server is enhanced (version 241 or more with enhancedAuth)
		// and deriveKey has set a 36-character sessionKey; values of 16 characters or fewer also
		// pass through.
		if ( serverVersion < 241 || enhancedAuth == false ) {
			return strMapValue;
		}
		
		if ( sessionKey.length() < 36 || strMapValue.length() <= 16 ) {
			return strMapValue;
		}
		
		String [] sParts;
		String sStrPart;
		sStrPart = strMapValue.trim();
		sParts = sStrPart.split("/");
		if ( sParts == null ) {
			return strMapValue;
		}
		// The value must split on "/" into exactly two pieces, as in "dir/name_a_b.ext"; any other
		// shape is returned unchanged.
		if ( sParts.length != 2 ) {
			return strMapValue;
		}
		
		sStrPart = sParts[1];
		// Only the part of the file name before its first dot is used, so "name_a_b.ext" becomes
		// "name_a_b"; a dot at index 0 is not cut.
		int nLen = sStrPart.indexOf(".");
		if ( nLen > 0) {
			sStrPart = sStrPart.substring(0, nLen);
		}
		sStrPart = sStrPart.trim();
		String [] sSubParts = sStrPart.split("_");
		if ( sSubParts == null ) {
			return strMapValue;
		}
		// At least three "_" pieces are needed; the first piece is ignored and only the second and
		// third, lower-cased, enter the hash.
		if ( sSubParts.length < 3 ) {
			return strMapValue;
		}
		sStrPart = sSubParts[1].toLowerCase();
		sStrPart = sStrPart + "_";
		sStrPart = sStrPart + sessionKey;
		sStrPart = sStrPart + "_";
		sStrPart = sStrPart + sSubParts[2].toLowerCase();
		// Worked case: "dir/name_A_b.ext" hashes "a_" + sessionKey + "_b" with SHA-256, keeps the
		// first ten hex characters H and returns "dir_H/name_A_b.ext", so only the directory part
		// changes.
		sStrPart = sha256Hash( sStrPart );
		sStrPart = sStrPart.substring(0 , 10);
		
		sStrPart = sParts[0] + "_" + sStrPart + "/" + sParts[1];
		
		return sStrPart;
		
	}
	
	/**
	 * Sends LMPF with the trimmed route name and returns the second word of the reply, e.g.
	 * "abcde" from "200 abcde". Failures come back as short strings: "" when no HTTP port is
	 * known, "1" for a negative reply, "2" when the reply has no space, "3" when the second word
	 * is shorter than five characters. A lost connection, after sendCommand's one reconnect,
	 * becomes an IOException.
	 */
	public String queryUserInfo(String routeName) throws IOException {

		if ( httpPort <= 0 ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
		
		String arg;
		ItemState mReto;
		
		arg = routeName.trim();
		mReto = sendCommand("LMPF", arg,  true);
		if ( mReto.checked ) {
			throw new IOException( "Disconnected" );
		}
		
		if ( mReto.enabled == false ) {
			return "1";
		}
		
		String sToken;
		sToken = mReto.text.trim();
		if ( sToken.indexOf( " " ) < 0 ) {
			return "2";
		}
		String [] sParts = sToken.split( " " );
		sToken = sParts[1];
		if ( sToken.length() < 5 ) {
			return "3";
		}
		
		return sToken;
		
	}
	
	
	/**
	 * Sends one command with at most one reconnect and reports the outcome in an ItemState:
	 * checked means the connection failed, enabled means a 2xx reply, and text holds the trimmed
	 * reply. A null command or one longer than four characters returns a fresh ItemState without
	 * sending. Only an IOException while sending, with fixPrePath true, leads to the second pass;
	 * a client that is already disconnected returns checked at once without reconnecting.
	 */
	public ItemState sendCommand(String command , String arg , boolean fixPrePath) {

		ItemState miRet;
		miRet = new ItemState();
		
		if ( command == null  ) {
			return miRet;
		}
		
		if ( command.length() > 4 ) {
			return miRet;
		}
		
		for ( int i = 0 ; i < 2 ; i ++ ) {
			
			// second attempt: reconnect and restore the previous working directory
			if ( ( i + 1 ) == 2 ) {
				String sCurPath = this.currentDir;
				if ( sCurPath.length() <= 0 ) {
					sCurPath = "/";
				}
				
				try {
					
					// connect replaces the control connection and logs in again; an IOException
					// from it or from the CWD ends the call with checked true.
					connect();
					
					miRet.checked = false;
					
					boolean flag;
					if ( this.useSecure == false ) {
						flag = plainClient.changeWorkingDirectory(sCurPath);
					} else {
						flag = secureClient.changeWorkingDirectory(sCurPath);
					}
					if ( flag == false ) {
						miRet.enabled = false;
						miRet.text = "550 ";
						return miRet;
					}
					
					if ( this.useSecure == false ) {
						this.currentDir = plainClient.printWorkingDirectory();
					} else {
						this.currentDir = secureClient.printWorkingDirectory();
					}
					if ( this.currentDir.length() <= 0 ) {
						this.currentDir = "/";
					}
					
					// The retry goes on only if PWD reports exactly the saved path, so a saved
					// "/a" against a reported "/a/" fails; the command is then never sent in
					// another directory, and the caller gets "550 Path change".
					if ( this.currentDir.compareTo( sCurPath ) != 0 ) {
						miRet.enabled = false;
						miRet.text = "550 Path change";
						return miRet;
					}
					
				} catch (IOException ex) {
					miRet.checked = true;
					miRet.enabled = false;
					return miRet;
				}
			}
			
			String str = "" ;
			
			if ( this.useSecure == true ) {
			
				if ( secureClient == null ) {
					miRet.checked = true;
					return miRet;
				}			
				if ( secureClient.isConnected() == false ) {
					miRet.checked = true;
					return miRet;
				}
				
				lastActivityTime = System.currentTimeMillis();
				
				try {
					
					// A null arg is sent as an empty argument; only a 2xx reply code sets enabled.
					miRet.enabled = FTPReply.isPositiveCompletion( secureClient.sendCommand( command, ( arg != null ) ? arg:str ));
					
					str = secureClient.getReplyString();
					
					miRet.text = str;
					
					if ( str == null ) {
						miRet.text = "550";
						miRet.checked = true;
						miRet.enabled = false;
						return miRet;
					}
					
				} catch (IOException ex) {
					// With fixPrePath the loop goes on to the reconnect pass; without it the
					// failure is returned as checked with text "550".
					miRet.checked = true;
					miRet.enabled = false;
					miRet.text = "550";
					if ( fixPrePath == true ) {
						continue;
					}
					return miRet;
				}
				
				
			} else {
				
				if ( plainClient == null ) {
					miRet.checked = true;
					return miRet;
				}			
				if ( plainClient.isConnected() == false ) {
					miRet.checked = true;
					return miRet;
				}
				
				lastActivityTime = System.currentTimeMillis();
				
				try {
					
					miRet.enabled = FTPReply.isPositiveCompletion( plainClient.sendCommand(command, ( arg != null ) ? arg:str ) );
					
					str = plainClient.getReplyString();			
					
					miRet.text = str;
					
					
				} catch (IOException ex) {
					miRet.checked = true;
					miRet.enabled = false;
					miRet.text = "550";
					if ( fixPrePath == true ) {
						continue;
					}
					return miRet;				
				}	
				if ( str == null ) {
					miRet.text = "550";
					miRet.checked = true;
					miRet.enabled = false;
					continue;
				}
			}
			
			// Reached once a reply string was read, so the call counts as connected whether or not
			// the reply was positive.
			miRet.text = str.trim();
			miRet.checked = false;
			return miRet;
			
		}
				
		// Reached only when the second pass also fails in a way that continues the loop, with that
		// failure's fields still set.
		return miRet;
	}
	
	
	/**
	 * Changes the remote directory, using "/" for an empty arg, and after the attempt refreshes
	 * currentDir from PWD whether the CWD succeeded or not. It shares sendCommand's retry scheme:
	 * an IOException with fixPrePath true reconnects, returns to the old currentDir and tries the
	 * CWD once more. enabled reports the CWD result and checked a connection failure; a null arg
	 * returns a fresh ItemState.
	 */
	public ItemState changeDirectory(String arg , boolean fixPrePath) {
		ItemState miRet;
		miRet = new ItemState();
		
		if ( arg == null ) {
			return miRet;
		}
		
		boolean flag;
		
		for ( int i = 0 ; i < 2 ; i ++ ) {

			if ( ( i + 1 ) == 2 ) {
				String sCurPath = this.currentDir;
				if ( sCurPath.length() <= 0 ) {
					sCurPath = "/";
				}
				
				try {
					
					connect();
					miRet.checked = false;
					if ( this.useSecure == false ) {
						flag = plainClient.changeWorkingDirectory(sCurPath);
					} else {
						flag = secureClient.changeWorkingDirectory(sCurPath);
					}
					if ( flag == false ) {
						miRet.enabled = false;
						return miRet;
					}
					if ( this.useSecure == false ) {
						this.currentDir = plainClient.printWorkingDirectory();
					} else {
						this.currentDir = secureClient.printWorkingDirectory();
					}
					if ( this.currentDir.length() <= 0 ) {
						this.currentDir = "/";
					}
					
					if ( this.currentDir.compareTo( sCurPath ) != 0 ) {
						miRet.enabled = false;
						return miRet;
					}
					
				} catch (IOException ex) {
					miRet.checked = true;
					miRet.enabled = false;
					return miRet;
				}
			}
			
			if ( this.useSecure == false ) {
		    		    	
		    	if ( plainClient == null ) {
		    		miRet.checked = true;
		    		return miRet;
		    	}
		
		    	if ( plainClient.isConnected() == false ) {
		    		miRet.checked = true;
		    		return miRet;
		    	}
		    		    	
		    	lastActivityTime = System.currentTimeMillis();
		
		    	try {
		    		miRet.enabled = plainClient.changeWorkingDirectory( ( arg.length() > 0 ) ? arg:"/");
		    		this.currentDir = plainClient.printWorkingDirectory();
		    		miRet.checked = false;
		    	} catch (IOException ex) {
		    		miRet.checked = true;
					miRet.enabled = false;
					if ( fixPrePath == true ) {
						continue;
					}
					return miRet;
		    	}
		   
		    } else {
		    	
		    	if ( secureClient == null ) {
		    		miRet.checked = true;
		    		return miRet;
		    	}
		
		    	if ( secureClient.isConnected() == false ) {
		    		miRet.checked = true;
		    		return miRet;
		    	}
		    		    	
		    	lastActivityTime = System.currentTimeMillis();
		
		    	try {
		    		miRet.enabled = secureClient.changeWorkingDirectory( ( arg.length() > 0 ) ? arg:"/" );
		    		this.currentDir = secureClient.printWorkingDirectory();
		    		miRet.checked = false;
		    	} catch (IOException ex) {
		    		miRet.checked = true;
					miRet.enabled = false;
					if ( fixPrePath == true ) {
						continue;
					}
					return miRet;
		    	}	
		    	
		    }
			
			// Either branch that did not throw ends the loop here, so a refused CWD is not
			// retried.
			break;
			
		}
		
		return miRet;
	}
	
	
	
	/**
	 * Lists a directory and returns it sorted by FtpFileComparator. It changes to sRelativePath,
	 * or to "/" when that is empty, and ignores whether the CWD worked, so a bad path lists
	 * whatever directory the server stayed in. It then arms the data connection, records PWD in
	 * currentDir and fetches the listing. The result is the shared fileList, which the next call
	 * clears.
	 */
	public List<FTPFile> listFiles( String sRelativePath ) throws IOException {
	
		lastActivityTime = System.currentTimeMillis();
		
		FTPFile [] files;
		
		if ( sRelativePath.length() > 0 ) {
			if ( this.useSecure == false ) {
				plainClient.changeWorkingDirectory( sRelativePath );
    		} else {
    			secureClient.changeWorkingDirectory( sRelativePath );
    		}	
		} else {
    		if ( this.useSecure == false ) {
    			plainClient.changeWorkingDirectory("/");
    		} else {
    			secureClient.changeWorkingDirectory("/");
    		}
    	}
    	
    	boolean flag = prepareDataConnection();
		if ( flag == false ) {
			throw new IOException("Fix port data connection prepare failed" );
		}
    	
    	if ( this.useSecure == false ) {
    		this.currentDir = plainClient.printWorkingDirectory();
    	} else {
    		this.currentDir = secureClient.printWorkingDirectory();
    	}
    	if ( this.currentDir == null ) {
    		this.currentDir = "/";
    	}
    	if ( this.currentDir.length() <= 0 ) {
    		this.currentDir = "/";
    	}
    	
		if ( this.useSecure == false ) {
			files = plainClient.listFiles();
		} else {
			files = secureClient.listFiles();
		}
		
		if ( fileList != null ) {
			fileList.clear();
		}
		
		for ( FTPFile file : files ) {
			fileList.add( file );
		}
		
		if ( fileList != null ) {
			if ( fileList.size() > 1 ) {
				// Non-files come before files and ".." first among them; see FtpFileComparator.
				Collections.sort( fileList, new FtpFileComparator() );
			}
			
		}
	
		return fileList;
	}
	
	/**
	 * Same steps as listFiles, but returns the client's array as received, unsorted and not copied
	 * into fileList.
	 */
	public FTPFile[] listFilesArray( String sRelativePath ) throws IOException {
	
		lastActivityTime = System.currentTimeMillis();
		
		if ( sRelativePath.length() > 0 ) {
			if ( this.useSecure == false ) {
				plainClient.changeWorkingDirectory( sRelativePath );
    		} else {
    			secureClient.changeWorkingDirectory( sRelativePath );
    		}	
		} else {
    		if ( this.useSecure == false ) {
    			plainClient.changeWorkingDirectory("/");
    		} else {
    			secureClient.changeWorkingDirectory("/");
    		}
    	}
    	
    	boolean flag = prepareDataConnection();
		if ( flag == false ) {
			throw new IOException("Fix port data connection prepare failed" );
		}
    	
    	if ( this.useSecure == false ) {
    		this.currentDir = plainClient.printWorkingDirectory();
    	} else {
    		this.currentDir = secureClient.printWorkingDirectory();
    	}
    	if ( this.currentDir == null ) {
    		this.currentDir = "/";
    	}
    	if ( this.currentDir.length() <= 0 ) {
    		this.currentDir = "/";
    	}
    	
		if ( this.useSecure == false ) {
			return plainClient.listFiles();
		} else {
			return secureClient.listFiles();
		}

	}
	
	
	/**
	 * Opens and logs in a fresh control connection, then negotiates the server's extensions. The
	 * order matters: greeting, MKY1 challenge, shake-code check, login with the derived password,
	 * optional RSPC reverse check, ROOT, parser and mode setup, release of pendingMap with the
	 * HTTP query, MODC and RESP, then SALT and the URLs. Failures throw an IOException whose
	 * message can be generic, while errorMessage carries the step's own text. If the client is
	 * already connected, its old connection is closed first.
	 */
	public void connect() throws IOException {
		
		this.errorMessage = "No Error.";
		this.lastReply = "";
		lastActivityTime = System.currentTimeMillis();
		
		int count = 0;
		
		if ( this.useSecure == false ) {
			if ( plainClient == null ) {
				plainClient = new SignedFtpClient();
			} else if ( plainClient.isConnected() == true ) {
				try {
					plainClient.disconnect();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			plainClient.setControlEncoding( "UTF-8");
			plainClient.setConnectTimeout( 55000 );
		}  else {
			if ( secureClient == null ) {
				secureClient = new FtpsTransferClient( false );
			} else if ( secureClient.isConnected() == true ) {
				try {
					secureClient.disconnect();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			secureClient.setControlEncoding( "UTF-8");
			secureClient.setConnectTimeout( 58000 );
		}
		
		if ( useSecure == true ) {
			secureClient.setUseClientMode( true );
			secureClient.setTrustManager( TrustManagerUtils.getAcceptAllTrustManager() );
		}
		
		try {
			
			if ( useSecure == false ) {
				plainClient.connect( this.host, this.port );
			} else {
				secureClient.connect( this.host, this.port );
			}
			
			
		} catch (SocketException e1) {
			// Both failure kinds are rethrown with a constant message; the original exception is
			// only printed.
			e1.printStackTrace();
			throw new IOException( "connect fail: unknown" );
		} catch (IOException e2) {
			e2.printStackTrace();
			throw new IOException( "connect fail:  unknown" );
		}
		
		int greeting = ( useSecure == false ) ? plainClient.getReplyCode() : secureClient.getReplyCode();
		// A greeting that is not 2xx closes the socket and throws with the reply code.
		if (!FTPReply.isPositiveCompletion( greeting ))
        {
        	if ( useSecure == false ) {
        		plainClient.disconnect();
        	} else {
        		secureClient.disconnect();
        	}
        	throw new IOException( "connect fail:  " + greeting );	        	
        }
		
		String sLoginPass = password;
		
		String sRemoteKey = "";
		String temp = "";
		
		if ( noHandshake == false ) {
		
			int rStatus;
			try {
				
				if ( useSecure == false ) {
					rStatus = plainClient.sendCommand("MKY1");
				} else {
					rStatus = secureClient.sendCommand("MKY1");
				}
				
		        if ( !FTPReply.isPositiveCompletion( rStatus ))
		        {	
		        	errorMessage = "Error: Unknown server";
		        	
		        	
		        	throw new IOException("Failed  get unmber" );	        	
		        }
				
		        String sRemoteStr;
		        if ( useSecure == false ) {
		        	sRemoteStr = plainClient.getReplyString().trim();
		        } else {
		        	sRemoteStr = secureClient.getReplyString().trim();
		        }
		        
				// The MKY1 reply is read twice. Split on "|", its second field is the server
				// version. Split on spaces, its fields carry the random string (index 1), a
				// legacy-hash flag (4), a unique value (5) and, from version 275 with at least
				// eight fields, a hex shake code (6).
				String[] sSplit = sRemoteStr.split( "\\|" );
				
				serverVersion = 0;
				if ( sSplit.length >= 2 ) {
					try {
						serverVersion = 0;
						serverVersion = Integer.parseInt( sSplit[1].trim() );
					} catch ( NumberFormatException e ) {
						e.printStackTrace();
						serverVersion = 0;
					}
				}
				
				// This check and the next one throw inside the surrounding try, so the catch below
				// disconnects and turns them into "server response error", while errorMessage
				// keeps the specific text.
				if ( serverVersion < 231 ) {
					errorMessage = "Server version less than 231";
					throw new IOException("Server version too low" );		
				}
				
				sSplit = sRemoteStr.split( " " );

				if ( sSplit.length < 2 ) {
					errorMessage = "Error , get random string type error";
					throw new IOException("Failed " + sRemoteStr );	
				}
				
				String sRandomType = sSplit[1];
				
				passwordKey = password;
				
				// Only a single-character fifth field equal to 1 switches on legacy hashing;
				// passwordKey then becomes hashWithDomain(password) for all later hashing.
				if ( sSplit.length > 4 ) {
					if ( sSplit[4].length() == 1 ) {
						try {
							int nSect4 = Integer.parseInt( sSplit[4] );
							if ( nSect4 == 1 ) {
								useLegacyHash = true;
								passwordKey = hashWithDomain( password );
							}
						} catch ( NumberFormatException exy ) {
							exy.printStackTrace();
						}
					}
				}
				
				// shake code announced by newer servers
				if ( serverVersion < 275 || sSplit.length < 8 ) {
					temp = "";
				} else {
					temp = sSplit[6].trim();
					
				}
				
				sRandomType = sRandomType.toLowerCase().trim();
				
				// Versions below 231 were rejected above, so in practice the branch depends on the
				// reply having at least seven fields; sRemoteKey keeps the unique value for the
				// reverse check.
				if ( serverVersion > 208 && sSplit.length >= 7 ) {
					sLoginPass = deriveKey( passwordKey , sRandomType , sSplit[5].trim() );
					sRemoteKey = sSplit[5].trim();
				} else {
					// older servers: two rounds of MD5 over the random string and the password
					String sHashInput = sRandomType + passwordKey;
					sHashInput = sHashInput + sRandomType;
		    		byte[] crypz;
		    		try {
		    			MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
		    			messageDigest.update( sHashInput.getBytes() );
		    			crypz = messageDigest.digest();
		    			StringBuilder strHexString = new StringBuilder("");
		    			int i = 0;
		    			for ( i = 0 ; i < crypz.length ; i ++ ) {
		    				String hex = Integer.toHexString( crypz[i] & 0xFF );            
		    				if ( hex.length() == 1 ) {
		    					hex = '0' + hex;
		    				}
		    	            strHexString.append(hex);
		    			}
		    			// With random string r and key k, the first digest is MD5 of r+k+r. Its
		    			// hex form loses its first character and gets "@" in front, then "<>"+r is
		    			// appended and hashed again, and the login password is "5_" followed by
		    			// that second 32-character hex digest. digest() resets the MessageDigest,
		    			// so the second update starts from an empty state.
		    			sHashInput = "@" + strHexString.toString().toLowerCase().trim().substring( 1, 32 );
		    			sHashInput = sHashInput + "<>";
		    			sHashInput = sHashInput + sRandomType;
		    			messageDigest.update( sHashInput.getBytes() );
		    			crypz = messageDigest.digest();
		    			strHexString = new StringBuilder("");
		    			for ( i = 0 ; i < crypz.length ; i ++ ) {
		    				String hex = Integer.toHexString( crypz[i] & 0xFF );            
		    				if ( hex.length() == 1 ) {
		    					hex = '0' + hex;
		    				}
		    	            strHexString.append(hex);
		    			}
		    			sLoginPass = "5_" +  strHexString.toString();
		    			sLoginPass = sLoginPass.toLowerCase();
		    			sLoginPass = sLoginPass.trim();
		    			errorMessage = "Info: step 006";
		    		} catch (NoSuchAlgorithmException e) {
		    			e.printStackTrace();
		    		}
		    			
					sRemoteKey = "";
					
				}
				errorMessage = "No Error: get random key ok";
		        
			} catch (IOException e1) {
				if ( useSecure == false ) {
					plainClient.disconnect();
				} else {
					secureClient.disconnect();
				}
				throw new IOException( "Error: server response error "  );
			}
		}
		
		
		
		// A shake code from MKY1 is compared as hex; if MKY1 gave none, the SHAK command is asked
		// instead. A zero shakeCode skips both checks.
		if ( shakeCode != 0 && temp.length() > 0 ) {
			long shakez = 0;
			try {
				shakez = Long.parseLong( temp , 16);
			} catch ( NumberFormatException exx ) {
				exx.printStackTrace();
				shakez = 0;
			}
			if ( shakeCode != shakez ) {
				errorMessage = "Error: SHAK verify failed 0";
				throw new IOException( "shake code verify failed: "  + 0 );	
			}
		} else if ( shakeCode != 0 && temp.length() <= 0 ) {
			try {
				if ( !FTPReply.isPositiveCompletion( (useSecure==false)?plainClient.sendCommand("SHAK"):secureClient.sendCommand("SHAK") ) ) {
					
					errorMessage = "Error: SHAK command failed";
		        	throw new IOException("shake code verify failed: ");
		        }
				
				String sRemoteStr;
				if ( useSecure == false ) {
					sRemoteStr = plainClient.getReplyString().trim();
				} else {
					sRemoteStr = secureClient.getReplyString().trim();
				}
				
				if ( sRemoteStr == null ) {
					sRemoteStr = "550 0 0 0";
				} else {
					// Appending " 0 0" guarantees a second word: "200 1234" yields 1234, parsed as
					// decimal unlike the MKY1 value, while a bare "200" yields 0 and fails against
					// the nonzero shakeCode.
					sRemoteStr = sRemoteStr + " 0 0";
				}
				
				sRemoteStr = sRemoteStr.split(" ")[1];
				
				long shakez = 0;
				try {
					shakez = Long.parseLong( sRemoteStr );
				} catch ( NumberFormatException exx ) {
				}
				// An unparsable number leaves shakez at 0, which cannot equal the nonzero
				// shakeCode, so it fails too.
				if ( shakez != shakeCode ) {
					errorMessage = sRemoteStr;
					errorMessage = errorMessage + "Error shake id of remote server";
	
					if ( useSecure == false ) {
						plainClient.disconnect();
					} else {
						secureClient.disconnect();
					}
					
					throw new IOException("shake code verify failed 2: "+sRemoteStr);
				}
				errorMessage = "Error: success verify shake code";
			} catch (IOException e) {
				if ( useSecure == false ) {
					plainClient.disconnect();
				} else {
					secureClient.disconnect();
				}
				throw new IOException("shake code verify failed: ");
			}
		}
				
		
		lastActivityTime = System.currentTimeMillis();
		if ( useSecure == false ) {
			
			// Login uses the derived sLoginPass, or the plain password when the handshake is
			// skipped; a refusal disconnects and reports the reply code.
			if ( plainClient.login( userName, sLoginPass) == false ) {
				errorMessage = "Error: login failed";
				plainClient.disconnect();
				throw new IOException( "login fail: " + plainClient.getReplyCode() );
			}
			
		} else {
			
			if ( secureClient.login( userName, sLoginPass ) ==false ) {
				errorMessage = "Error: login failed";
				secureClient.disconnect();
				throw new IOException( "login fail: "+ secureClient.getReplyCode() );
			}
		}
		
		// the server must prove it knows the reverse verify key
		if ( reverseVerifyKey.length() > 0 ) {	
			int rStatus;
			
			// The reverse check needs server version 271 or more.
			if ( serverVersion < 271 ) {
				errorMessage = "Error: server version must more than 275(server reverse verify)";
				throw new IOException("Server version too low for server reverse verify" );		
			}
			
			int j;
			
			StringBuffer sb = new StringBuffer();
			
			String sRealRandomBase = "";
			
			try {
				Random r = new SecureRandom();
		    	// The request value is 15 lower-case hex digits, the first from 1 to f so it never
		    	// starts with 0; the initial "202100" is always replaced inside the loop. On any
		    	// exception it falls back to a hex value computed from serverVersion.
		    	sb.append( Integer.toHexString( r.nextInt(15) + 1 ) );
		    	sRealRandomBase = "202100";
		    	for( j = 1 ; j < 15 ; j ++ ) {
		    		sb.append( Integer.toHexString( r.nextInt(16) ) );
		    		
		    		sRealRandomBase = sb.toString();
		    		sRealRandomBase = sRealRandomBase.toLowerCase();	
		    	}
			} catch (Exception e) {
				e.printStackTrace();
				sRealRandomBase = Integer.toHexString( this.serverVersion * 100 + 20210000 + 282 );	
			}
			
			
			// The expected answer is 50 hex characters from buildReverseKey; sRemoteKey is empty
			// when the MD5 login path was used.
			String sRemoteVerify = buildReverseKey( reverseVerifyKey , sRemoteKey , sRealRandomBase );
			
			String sTestToken;
			try {
				if ( useSecure == false ) {
					rStatus = plainClient.sendCommand( "RSPC" , sRealRandomBase );
				} else {
					rStatus = secureClient.sendCommand( "RSPC" , sRealRandomBase );
				}
				
		        if ( !FTPReply.isPositiveCompletion( rStatus ))
		        {	
		        	errorMessage = "Error: server reverse verify failed";
		        	
		        	
		        	throw new IOException("server reverse verify: "+0 );	        	
		        }
				
		        if ( useSecure == false ) {
		        	sTestToken = plainClient.getReplyString();
		        } else {
		        	sTestToken = secureClient.getReplyString();
		        }
		        
			} catch ( IOException e ) {		
				errorMessage = "Error: server reverse verify failed 2";
	        	
	        	throw new IOException("Server reverse verify failed: 2" );		
			}
			
	        // The first four characters, the reply code and its space, are dropped. The rest must
	        // have at least 50 characters and contain the expected value somewhere; both sides are
	        // lower case.
	        if ( sTestToken.length() > 4 ) {
	        	sTestToken = sTestToken.substring(4);
	        } else {
	        	errorMessage = "Error: server reverse verify failed 3";
	        	
	        	throw new IOException("Server reverse verify failed: 3" );
	        }
	        sTestToken = sTestToken.toLowerCase().trim();
	        if ( sTestToken.length() < 50 ) {
	        	errorMessage = "Error: server reverse verify failed 4";
	        	
	        	throw new IOException("Server reverse verify failed: 4" );
	        }
	        if ( sTestToken.indexOf( sRemoteVerify ) < 0 ) {
	        	errorMessage = "Fatal error: server reverse verify failed";
	        	throw new IOException("Bad server reverse verify code from server" );	        		
	        }
			
		}
		
		
		
		
		try {
			
			int rStatus;
			if ( useSecure == false ) {
				rStatus = plainClient.sendCommand("ROOT");
			} else {
				rStatus = secureClient.sendCommand("ROOT");
			}
			// A refused ROOT only clears rootAccess. Reply code 201 sets it, and the reply's
			// second word, when numeric, replaces serverVersion for all later checks. I/O errors
			// here are swallowed.
			if ( !FTPReply.isPositiveCompletion( rStatus ))
			{
				rootAccess = false;
			} else {
				String sLocRet;
				if ( useSecure == false ) {
					sLocRet = plainClient.getReplyString().trim();
				} else {
					sLocRet = secureClient.getReplyString().trim();
				}
				
				if ( useSecure == false ) {
					if ( plainClient.getReplyCode() == 201 ) {
						rootAccess = true;
					} else {
						rootAccess = false;
					}
				} else {
					if ( secureClient.getReplyCode() == 201 ) {
						rootAccess = true;
					} else {
						rootAccess = false;
					}
				}
				
				String[] sSplit = sLocRet.split(" ");
				if ( sSplit != null && sSplit.length > 1 ) {
					int tt;
					try {
						tt = Integer.parseInt( sSplit[1] );
						serverVersion = tt;
					} catch ( NumberFormatException exx ) {
						exx.printStackTrace();
					}					
				}
			}
			
			
		} catch (IOException e1) {

			rootAccess = false;
		}

		
		
		FTPClientConfig localserverConf;

		if ( useSecure == false ) {
			// The listing parser is chosen from the first word of the SYST reply. The session then
			// uses UTF-8, passive mode and binary type, and FTPS adds PBSZ 0 and PROT P or C
			// according to protectedDataChannel.
			localserverConf = new FTPClientConfig( plainClient.getSystemType().split(" ")[0] );
		} else {
			localserverConf = new FTPClientConfig( secureClient.getSystemType().split(" ")[0] );
		}
		localserverConf.setServerLanguageCode( "UTF-8");	
		
		if ( useSecure == false ) {
			plainClient.configure( localserverConf );
			plainClient.setControlEncoding( "UTF-8");
			plainClient.setAutodetectUTF8( true );
			plainClient.enterLocalPassiveMode();
			plainClient.setFileType( FTP.BINARY_FILE_TYPE );		
		} else {
			secureClient.configure( localserverConf );
			secureClient.setControlEncoding( "UTF-8");
			secureClient.setAutodetectUTF8( true );
			secureClient.enterLocalPassiveMode();
			secureClient.setFileType( FTP.BINARY_FILE_TYPE );
			secureClient.execPBSZ( 0 );
			secureClient.execPROT( protectedDataChannel?"P":"C" );
		}
		
		if ( noHandshake == false ) {
			
			try {
		        int rStatus;
		        
		        String sEnhancedKey = "0";
		        // The HTTP command carries "1" only for enhanced sessions on version 241 or later,
		        // otherwise "0".
		        if ( enhancedAuth == true && serverVersion >= 241 ) {
		        	sEnhancedKey = "1";
		        }
		        
		        // release a mapping left over from a previous session
		        if ( pendingMap != null ) {
		        	if ( serverVersion >= 231 ) {
		        		// Because pendingMap is static, a mapping left by an earlier session or
		        		// connection is released here with RMAP before any new one; it is cleared
		        		// before sending, and the reply is ignored.
		        		if ( pendingMap.length() > 1 ) {
		        			String sPrev = pendingMap;
		        			pendingMap = "";	        			
		        			if ( useSecure == false ) {
						      	rStatus = plainClient.sendCommand("RMAP" , sPrev);
						      } else {
						      	rStatus = secureClient.sendCommand("RMAP" , sPrev);
						      }
						      FTPReply.isPositiveCompletion( rStatus );
		        		}		        		
		        	}
		        }
		        if ( useSecure == false ) {
		        	rStatus = plainClient.sendCommand("HTTP" , sEnhancedKey);
		        } else {
		        	rStatus = secureClient.sendCommand("HTTP" , sEnhancedKey);
		        }
		      
		        // A refused HTTP command sets defaults, but the reply is still parsed below and
		        // can overwrite them.
		        if ( !FTPReply.isPositiveCompletion( rStatus ))
			      {
		        	httpPort = 80;
		        	httpMode = 0;
		        	httpsEnabled = false;
			      }
			    	  
			    String sLocRet;
			    if ( useSecure == false ) {
			    	sLocRet = plainClient.getReplyString();
			    	rStatus = plainClient.getReplyCode();
				} else {
				    sLocRet = secureClient.getReplyString();
				    rStatus = secureClient.getReplyCode();
				}
			    	  
			    sLocRet = sLocRet.trim();
			    // Reply fields by index: 1 HTTP port, 3 active-mode flag, 4 encryption flag, 5
			    // httpMode, 6 serverFlags. Field 4 is handled before field 3, so a value of 1 or
			    // more in field 3 wins and clears channelEncrypted again. Example: "202 8080 x 0 1
			    // 2 5" gives port 8080, channelEncrypted true, httpMode 2, serverFlags 5 and
			    // https, since 202 lies between 201 and 211.
			    String[] sSplit = sLocRet.split(" ");
			    int tt;
			    	  
			    if ( sSplit.length > 1 ) {
			    	sLocRet = sSplit[1];
			    } else {
			    	sLocRet = "0";
			    }
			    	  
			    if ( sSplit.length >= 7 ) {
			    	tt = 0;
				    try {
				    	tt = Integer.parseInt( sSplit[6] );
					} catch ( NumberFormatException exx ) {
						exx.printStackTrace();
						tt = 0;
					}
				    serverFlags = tt;
				    	  
			    }
			    	  
			    if ( sSplit.length >= 6 ) {
			    	tt = 0;
				    try {
				    	tt = Integer.parseInt( sSplit[5] );
					} catch ( NumberFormatException exx ) {
						exx.printStackTrace();
						tt = 0;
					}
				    httpMode = tt;
				    	  
			    }
			    	  
			    if ( sSplit.length >= 5 ) {
			    	tt = 0;
				    try {
				    	tt = Integer.parseInt( sSplit[4] );
					} catch ( NumberFormatException exx ) {
						exx.printStackTrace();
						tt = 0;
					}
				    if ( tt > 0 ) {
				    	channelEncrypted = true;
				    } else {
				    	channelEncrypted = false;
				    }
			    }
			    	  
			    if ( sSplit.length >= 4 ) {
			    	tt = 0;
				    try {
				    	tt = Integer.parseInt( sSplit[3] );
					} catch ( NumberFormatException exx ) {
						exx.printStackTrace();
					}
				    if ( tt >= 1 ) {
				    	channelEncrypted = false;
				    		  
				    	if ( useSecure == false ) {
				    		// Active mode chosen here does not last for every transfer:
				    		// uploadWithStats switches back to passive.
				    		plainClient.enterLocalActiveMode();
				    	} else {
				    		secureClient.enterLocalActiveMode();
				    	}				    		  
				    }	
			    }
			    	  
			    int kPort = 0;
			    		  
			    try {
			    	kPort = Integer.parseInt( sLocRet );
			    } catch ( NumberFormatException exx ) {
			    	exx.printStackTrace();
			    	kPort = 80;
			    }
			    	  
			    httpPort = kPort;
			    	  
			    // Ports outside 1 to 65534, and text that does not parse, become 80.
			    if ( httpPort >= 65535 || httpPort <= 0 ) {
			    	httpPort = 80;
			    }
			    	  
			    if ( rStatus > 200 && rStatus < 212 ) {
			    	httpsEnabled = true;
			    } else if ( rStatus == 256 ) {
			    	httpsEnabled = true;
			    } else {
			    	httpsEnabled = false;
			    }
			    	  
			    if ( httpPort <= 0 ) {
			    	httpPort = 80;
			    }
		        
			} catch (IOException e1) {
				
				e1.printStackTrace();
				
				httpPort = 80;
				
				if ( useSecure == false ) {
					plainClient.disconnect();
				} else {
					secureClient.disconnect();
				}
				// The exception message uses the client's last reply code, read after the
				// disconnect.
				throw new IOException( "get http port failed: "+ ( (useSecure==false)?plainClient.getReplyCode():secureClient.getReplyCode()) );	
			}
		} else {
			httpPort = 0;
		}
		
		// A port of zero, as set when the handshake is skipped, disconnects and throws here.
		if ( httpPort <= 0 ) {
			if ( useSecure == false ) {
				plainClient.disconnect();
			} else {
				secureClient.disconnect();
			}
			
			throw new IOException( "Http stream not ready in server: please update your server software!" );			
		}
		
		// MODC 1 asks for the encrypted channel. A refusal clears channelEncrypted, so
		// prepareDataConnection later skips its token exchange; acceptance calls the active
		// client's port setter with true. RESP 1 follows only when responseMode is set, and a
		// refusal also clears the flag.
		if ( channelEncrypted == true && sessionTokenEnabled ) {
			try {
		        int rStatus = 0;
		        
			    if ( useSecure == false ) {
			    	rStatus = plainClient.sendCommand("MODC" , "1");
			    } else {
			    	rStatus = secureClient.sendCommand("MODC" , "1");
			    }
			      
			    if ( !FTPReply.isPositiveCompletion( rStatus ))
				{
				    channelEncrypted = false;
				} else {
				    if ( useSecure == false ) {
				    	plainClient.setFixPort(true);
				    } else {
				    	secureClient.setFixPort(true);
				    }				    	
				}
			        
			    if ( responseMode == true ) {
			    	if ( channelEncrypted == true ) {
					    if ( useSecure == false ) {
					    	rStatus = plainClient.sendCommand("RESP" , "1");
					    } else {
					    	rStatus = secureClient.sendCommand("RESP" , "1");
					    }
					    if ( !FTPReply.isPositiveCompletion( rStatus ))
						{
						    channelEncrypted = false;
						}
			    	}			        	
			    }
				
			} catch (IOException e1) {
				
				e1.printStackTrace();
				if ( useSecure == false ) {
					plainClient.disconnect();
				} else {
					secureClient.disconnect();
				}
				throw new IOException( "Mode c type failed: "+ ( (useSecure==false)?plainClient.getReplyCode():secureClient.getReplyCode()) );	
			}
		}
		
		
		// password placed in the ftp url; derived from the server salt when available
		String sResult;
		sResult = "";
		
		if ( noHandshake == false ) {

			try {
		        int rStatus;
		        
		        if ( useSecure == false ) {
		        	rStatus = plainClient.sendCommand("SALT");
		        } else {
		        	rStatus = secureClient.sendCommand("SALT");
		        }
		        // A refused SALT puts the plain password into the URLs; otherwise the salt is the
		        // second word of the reply.
		        if ( !FTPReply.isPositiveCompletion( rStatus ) )
			      {
			        sResult = password;
			      } else {
			    	  String sSalt;
			    	  if ( useSecure == false ) {
			    		  sSalt = plainClient.getReplyString();
			    	  } else {
			    		  sSalt = secureClient.getReplyString();
			    	  }
			    	  sSalt = sSalt.trim().split( " " )[1].trim();
			    	  
			    	  String sTmpS1;
			    	  // The legacy flag chooses between password and passwordKey as the hashed
			    	  // secret.
			    	  if ( useLegacyHash == false ) {
			    		  sTmpS1 = sSalt + password;
			    	  } else {
			    		  sTmpS1 = sSalt + passwordKey;
			    	  }
			    	  
			    	  try {
			    	  		sTmpS1 = sTmpS1 + sSalt;
				      		sTmpS1 = sTmpS1 + "()";
				      		byte[] crypz;
				      		MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
			    			messageDigest.update( sTmpS1.getBytes() );
			    			crypz = messageDigest.digest();
			    			StringBuilder strHexString = new StringBuilder("");
			    			int i = 0;
			    			for ( i = 0 ; i < crypz.length ; i ++ ) {
			    				String hex = Integer.toHexString( crypz[i] & 0xFF );            
			    				if ( hex.length() == 1 ) {
			    					hex = '0' + hex;
			    				}
			    	            strHexString.append(hex);
			    			}
			    			sTmpS1 = strHexString.toString().toLowerCase().trim();
			    			// Each round formats a 32-character MD5 hex h as h[0..1] + "_" +
			    			// h[3..31], dropping the third character, so the result is again 32
			    			// characters. Round one hashes salt + secret + salt + "()", and round
			    			// two hashes salt + "<>" + round one's result. If MD5 is missing,
			    			// sResult stays empty.
			    			if ( sTmpS1.length() == 32 ) {
			    				sResult = sTmpS1.substring( 0, 2 );
			    				sResult = sResult + "_";
			    				sResult = sResult + sTmpS1.substring( 3, 32 );
			    				
			    				sTmpS1 = sSalt + "<>";
			    				sTmpS1 = sTmpS1 + sResult;
			    				messageDigest = MessageDigest.getInstance( "MD5" );
			    				messageDigest.update( sTmpS1.getBytes() );
			    				crypz = messageDigest.digest();
			    				strHexString = new StringBuilder("");
			    				for ( i = 0 ; i < crypz.length ; i ++ ) {
			    					String hex = Integer.toHexString( crypz[i] & 0xFF );            
			    					if ( hex.length() == 1 ) {
			    						hex = '0' + hex;
			    					}
			    					strHexString.append(hex);
			    				}
			    				sTmpS1 = strHexString.toString().toLowerCase().trim();
			    				sResult = sTmpS1.substring( 0, 2 );
			    				sResult = sResult + "_";
			    				sResult = sResult + sTmpS1.substring( 3, 32 );
			    			} else {
			    				sResult = password;
			    			}
			    			
			      		} catch (NoSuchAlgorithmException e) {
			      			e.printStackTrace();		      			
			      		}
			      }
		        
			} catch (IOException e1) {
				
				e1.printStackTrace();
				sResult = password;
			}
			
		} else {
			sResult = password;
		}
		
		ftpUrl = "ftp://";
		
		if ( httpsEnabled ) {
			httpUrl = "https://";
			scheme = "https";
			baseUrl = "https://";
		} else {
			baseUrl = "http://";
			httpUrl = "http://";	
			scheme = "http";
		}
				
		ftpUrl = ftpUrl + userName;
		ftpUrl = ftpUrl + ":";
		ftpUrl = ftpUrl + sResult;
		ftpUrl = ftpUrl + "@";
		
		authority = "";
		authority = authority + userName;
		authority = authority + ":";
		authority = authority + sResult;
		authority = authority + "@";
		
		String sTmpS2;
		if ( noHandshake == false ) {
			try {
				InetAddress addr = null;
				// The host part comes from the remote address of the control socket, falling back
				// to the configured host when the address is missing, contains "/", or the
				// handshake was skipped.
				addr = ((useSecure == false)?plainClient.getRemoteAddress(): secureClient.getRemoteAddress() );
				if ( addr != null ) {
					sTmpS2 = addr.getHostAddress();
					if ( sTmpS2.indexOf('/') >= 0 ) {
						sTmpS2 = "";
					}
				} else {
					sTmpS2 = "";
				}			
			} catch ( NullPointerException e ) {
				e.printStackTrace();
				sTmpS2 = "";
			}
		} else {
			sTmpS2 = "";
		}
		
		if ( sTmpS2 == null ) {
			sTmpS2 = this.host.trim();
		}
		if ( sTmpS2.length() <= 0 ) {
			sTmpS2 = this.host.trim();
		}
		
		int ii;
		count = 0;
		// Two or more colons mark an IPv6 literal, so "fe80::1" becomes "[fe80::1]" in ftpUrl,
		// httpUrl, hostWithPort and authority.
		for ( ii = 0 ; ii < sTmpS2.length() ; ii ++ ) {
        	if ( ( sTmpS2.charAt(ii) ) == ':' ) {
        		count ++;
        	}
        }
		
		// IPv6 literals are wrapped in brackets
		if ( count >= 2 ) {
			ipv6Host = true;
			sTmpS2 = sTmpS2.replace("[", "").replace("]", "");
			ftpUrl = ftpUrl + "[";
			ftpUrl = ftpUrl + sTmpS2;
			ftpUrl = ftpUrl + "]";
			
			httpUrl = httpUrl + "[";
			httpUrl = httpUrl + sTmpS2;
			httpUrl = httpUrl + "]";
			
			hostWithPort = "[";
			hostWithPort = hostWithPort + sTmpS2;
			hostWithPort = hostWithPort + "]";
			
			authority = authority + "[";
			authority = authority + sTmpS2;
			authority = authority + "]";
		} else {
			ftpUrl = ftpUrl + sTmpS2;
			httpUrl = httpUrl + sTmpS2;
			hostWithPort = sTmpS2;
			authority = authority + sTmpS2;
		}
		
		// baseUrl is built from the configured host, not from the socket address, with the same
		// bracket rule.
		sTmpS2 = this.host.trim();
		count = 0;
		for ( ii = 0 ; ii < sTmpS2.length() ; ii ++ ) {
        	if ( ( sTmpS2.charAt(ii) ) == ':' ) {
        		count ++;
        	}
        }
		
		if ( count >= 2 ) {
			sTmpS2 = sTmpS2.replace("[", "").replace("]", "");
			baseUrl = baseUrl + "[";
			baseUrl = baseUrl + sTmpS2;
			baseUrl = baseUrl + "]";
			
		} else {
			baseUrl = baseUrl + sTmpS2;
		}
		
		
		if ( this.port != 21 ) {
			ftpUrl = ftpUrl + ":";
			ftpUrl = ftpUrl + String.valueOf( this.port );
			authority = authority + ":";
			authority = authority + String.valueOf( this.port );
		}
		
		if ( httpPort != 80 || httpsEnabled ) {
			if ( httpPort != 443 || httpsEnabled == false ) {
				httpUrl = httpUrl + ":";
				httpUrl = httpUrl + String.valueOf( httpPort );
				baseUrl = baseUrl + ":";
				baseUrl = baseUrl + String.valueOf( httpPort );
				hostWithPort = hostWithPort + ":";
				hostWithPort = hostWithPort + String.valueOf( httpPort );
			}
			
		}
		
		lastActivityTime = System.currentTimeMillis();
		
	}
	
	/**
	 * Stores the flag for the next connect, where it decides whether RESP 1 is sent, and passes it
	 * at once to whichever client is active; the two clients expose it under different setter
	 * names.
	 */
	public void setResponseMode( boolean responseMode ) {
		this.responseMode = responseMode;
		if ( useSecure == true ) {
			secureClient.setCheckFixPortResponse( responseMode );
		} else {
			plainClient.setVerifyReply( responseMode );
		}
	}
	
	/**
	 * Arms the data connection, then asks the active client to store the name "*" with a null
	 * input stream; the boolean comes straight from storeFile.
	 */
	public boolean storeWildcard() throws IOException {
		
		lastActivityTime = System.currentTimeMillis();
		
		boolean flag = prepareDataConnection();
		if ( flag == false ) {
			throw new IOException("Fix port data connection prepare failed" );
		}
		
		if ( useSecure == false ) {
			return plainClient.storeFile( "*", null );
		} else {
			return secureClient.storeFile( "*", null );
		}
	}
	
	/**
	 * Uploads one local file and returns its success, duration and formatted size. currentDir is
	 * set to sCloudDir without any CWD, so the file goes to the server's current directory.
	 * Passive mode and binary type are set again here, replacing the active mode that connect may
	 * have chosen; a directory is not uploaded and yields false along with the measured time.
	 */
	public FileEntry uploadWithStats( File localFile , String sCloudDir ) throws IOException {
		
		lastActivityTime = System.currentTimeMillis();
		this.currentDir = sCloudDir;
		transferredBytes = 0.0;
		
		if ( useSecure == false ) {
			plainClient.setFileType( FTP.BINARY_FILE_TYPE );
			plainClient.enterLocalPassiveMode();
		} else {
			secureClient.setFileType( FTP.BINARY_FILE_TYPE );
			secureClient.enterLocalPassiveMode();
		}
		
		Date startTime = new Date();
		boolean success = localFile.isDirectory() ? false : uploadFile( localFile );
		Date endTime = new Date();
		
		return new FileEntry( success, Formatter.formatDuration( endTime.getTime() - startTime.getTime() ), Formatter.formatSize( transferredBytes ) );
	}
	
	/**
	 * Closes the active client if it is connected, sending QUIT first only to servers above
	 * version 220; every error is printed and none is thrown, and currentDir returns to "/".
	 */
	public void disconnect( ) {	
		try {
			this.currentDir = "/";
			if ( useSecure == false ) {			
				if ( plainClient != null ) {
					if ( plainClient.isConnected() == true ) {
						if ( serverVersion > 220 ) {
							try {
								plainClient.sendCommand("QUIT");
							} catch ( IOException eee ) {
								eee.printStackTrace();
							}
						}	
						plainClient.disconnect();
					}
				}
			} else {
				if ( secureClient != null ) {
					if ( secureClient.isConnected() == true ) {
						
						if ( serverVersion > 220 ) {
							try {
								secureClient.sendCommand("QUIT");
							} catch ( IOException eee ) {
								eee.printStackTrace();
							}
						}
						
						secureClient.disconnect();
					}
				}
				
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the local file for writing before arming the data connection; if preparation fails,
	 * the stream is closed and an IOException thrown. The returned FileEntry has an empty duration
	 * and the size text "Unknown"; only its flag reflects the retrieveFile result.
	 */
	public FileEntry downloadFile( String sLocalPath , String sCloudFileName ) throws IOException {	
		FileEntry byteReturn = new FileEntry( false, "", "Unknown" );
		
		lastActivityTime = System.currentTimeMillis();
		
		boolean successFlag;
		File outFile = new File(sLocalPath);
		OutputStream out = new FileOutputStream(outFile);
		
		boolean flag = prepareDataConnection();
		if ( flag == false ) {
			out.close();
			throw new IOException("Fix port data connection prepare failed" );
		}
		try {
			if ( this.useSecure == false ) {
				successFlag = plainClient.retrieveFile( sCloudFileName , out );
			} else {
				successFlag = secureClient.retrieveFile( sCloudFileName , out );
			}
		} finally {
			out.close();
		}
		byteReturn.setFlag(successFlag);
		return byteReturn;
	}

	/**
	 * Plain CWD through the active client: unlike setWorkingDir it updates neither currentDir nor
	 * the activity time, and I/O errors propagate.
	 */
	public boolean changeWorkingDir(String sPathName) throws IOException
	{
		
		if ( this.useSecure == false ) {
			return plainClient.changeWorkingDirectory( sPathName );
		} else {
			return secureClient.changeWorkingDirectory( sPathName );
		}
		
	}
	
	/**
	 * Returns false when the active client is missing or its socket is closed. After more than 65
	 * seconds of inactivity it probes with NOOP. sendRawCommand returns 0 or 1 and throws on I/O
	 * failure, so the probe yields false only when the NOOP cannot be sent, and that call resets
	 * the activity clock.
	 */
	public boolean isConnected() {
		
		if ( useSecure == true ) {
			if ( this.secureClient == null ) {
				return false;
			}
			try {
				if ( this.secureClient.isConnected() == false ) {
					return false;
				}
				if ( ( System.currentTimeMillis() -  lastActivityTime ) > 65*1000 ) {
					return ( sendRawCommand( "NOOP", "" ) >= 0 );
				}				
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}			
			
		} else {
			if ( this.plainClient == null ) {
				return false;
			}
			try {
				if ( this.plainClient.isConnected() == false ) {
					return false;
				}
				if ( ( System.currentTimeMillis() -  lastActivityTime ) > 65*1000 ) {
					return ( sendRawCommand( "NOOP", "" ) >= 0 );
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			
		}
		
		return true;
	
	}
	
	/**
	 * Makes sure "/base", "/base/picture" and "/base/video" exist, creating any that are missing,
	 * and returns false at the first step that fails. A missing base is created by name from "/",
	 * so basePathRoot is taken relative to the root. The working directory ends in "/base/video"
	 * if it existed, otherwise in "/base" after creating it; currentDir is not updated.
	 */
	public boolean createMediaDirectory( String basePathRoot ) throws IOException {
		
		boolean flag;
		
		String sDirMap;
		
		sDirMap = "/" + basePathRoot;
		
		if ( this.useSecure == false ) {
			
			flag = plainClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				plainClient.changeWorkingDirectory("/");
				flag = plainClient.makeDirectory( basePathRoot );
				if ( flag == false ) {
					return false;
				}
			}
			
			flag = plainClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				return false;
			}
			
			sDirMap = "/" + basePathRoot + "/picture";
			
			flag = plainClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				sDirMap = "/" + basePathRoot;
				flag = plainClient.changeWorkingDirectory( sDirMap );
				if ( flag == false ) {
					return false;
				} else {
					flag = plainClient.makeDirectory( "picture" );
					if ( flag == false ) {
						return false;
					}
				}			
				
			}
			
			sDirMap = "/" + basePathRoot + "/video";
			
			flag = plainClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				sDirMap = "/" + basePathRoot;
				flag = plainClient.changeWorkingDirectory( sDirMap );
				if ( flag == false ) {
					return false;
				} else {
					flag = plainClient.makeDirectory( "video" );
					if ( flag == false ) {
						return false;
					}
				}			
				
			}
			
		} else {
			
			flag = secureClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				secureClient.changeWorkingDirectory("/");
				flag = secureClient.makeDirectory( basePathRoot );
				if ( flag == false ) {
					return false;
				}
			}
			
			flag = secureClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				return false;
			}
			
			sDirMap = "/" + basePathRoot + "/picture";
			flag = secureClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				sDirMap = "/" + basePathRoot;
				flag = secureClient.changeWorkingDirectory( sDirMap );
				if ( flag == false ) {
					return false;
				} else {
					flag = secureClient.makeDirectory( "picture" );
					if ( flag == false ) {
						return false;
					}
				}				
			}
			
			sDirMap = "/" + basePathRoot + "/video";			
			flag = secureClient.changeWorkingDirectory( sDirMap );
			if ( flag == false ) {
				sDirMap = "/" + basePathRoot;
				flag = secureClient.changeWorkingDirectory( sDirMap );
				if ( flag == false ) {
					return false;
				} else {
					flag = secureClient.makeDirectory( "video" );
					if ( flag == false ) {
						return false;
					}
				}			
				
			}
			
		}

		return true;
	}

	/**
	 * Readies the next data connection and returns false when it cannot, which the transfer
	 * methods turn into an IOException. For FTPS with protection it resends PROT P; unless both
	 * sessionTokenEnabled and channelEncrypted are set, it stops there with true.
	 */
	public boolean prepareDataConnection() {
		
		if ( useSecure == true && protectedDataChannel == true ) {
        	try {
				secureClient.execPROT( "P" );
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
        }
		
    	if ( sessionTokenEnabled == false || channelEncrypted == false ) {
    		return true;
    	}
		
		lastActivityTime = System.currentTimeMillis();
		
		// announce a random token; the reply carries the values for the data channel header line
		try {
			String sText;	
	        int rStatus;
	        sText = "CONN";
	        if ( useSecure && protectedDataChannel ) {
	        	sText = "CONS";
	        }
	        Random randomA;
	        randomA	= new SecureRandom();
	        Long lrTT;
	        
	        // A random non-negative long, raised by a constant amount when small, is sent in hex
	        // with CONS for protected FTPS and with CONN otherwise.
	        lrTT = randomA.nextLong();
	        if ( lrTT < 0L ) {
	        	lrTT = lrTT*(-1);
	        }
	        String sR0;
	        if ( lrTT <= 8000000L ) lrTT = lrTT + 7201111L;
	        sR0 = Long.toHexString( lrTT );
	        if ( useSecure == false ) {
	        	rStatus = plainClient.sendCommand(sText , sR0);
	        } else {
	        	rStatus = secureClient.sendCommand(sText , sR0);
	        }
	      
	        if ( FTPReply.isPositiveCompletion( rStatus ) == false )
		      {
		    	return false;
		     }
	        
	        if ( useSecure == false ) {
	        	sText = plainClient.getReplyString();
	        } else {
	        	sText = secureClient.getReplyString();
	        }
	              
	        if ( sText == null ) {
        		return false;
        	}
	        
	        // The reply needs at least four words: the third is left-padded with zeros to eight
	        // characters and the fourth is hashed together with the token. Example: "200 1f ab12
	        // xyz" gives "0000ab12 " + MD5(token + "xyz") + CRLF, 8 + 1 + 32 + 2 = 43 characters;
	        // a third word longer than eight fails the length check.
	        String [] sSplit = sText.trim().split(" ");
        	if ( sSplit == null ) return false;
        	if ( sSplit.length < 4 ) {
        		return false;
        	}
        
        	sText = md5Hex( sR0 + sSplit[3] );
	        int nTr = 0;
	        try {
	        	// The second word must parse as hex, otherwise the preparation fails.
	        	nTr = Integer.valueOf( sSplit[1] , 16 ).intValue();
	        } catch ( NumberFormatException ep ) {
	        	ep.printStackTrace();
	        	return false;
	        }
	        String sLine = sSplit[2];
	        while ( sLine.length() < 8 ) {
	        	sLine = "0" + sLine;
	        }
	        sLine = sLine + " ";
	        sLine = sLine + sText;
        	sLine = sLine + "\r\n";
	        if ( sLine.length() != 43 ) {
	        	return false;
	        }
	        
	        // The line and the token go to the active client through differently named setters:
	        // the line as pending data and the token as the reply suffix expected back.
	        if ( useSecure == false ) {		    		    	
	    		plainClient.setPendingCommand( sLine );
	    		plainClient.setExpectedReplySuffix( sR0 );
	    	} else {
	    		secureClient.setFixPortData( sLine );
	    		secureClient.setFixPortResponse( sR0 );
	    	}
			
		} catch (IOException e1) {
			
			e1.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Reads the failure counter kept by the active client; each client type names its getter
	 * differently.
	 */
	public int getFailureCount() {
		
		if ( useSecure == true ) {
			return secureClient.getFailedFiles();
		}
		
		return this.plainClient.getFailureCount();
	}
	
	/**
	 * Success counterpart of getFailureCount, read from whichever client is active.
	 */
	public int getSuccessCount() {
		
		if ( useSecure == true ) {
			return secureClient.getCompletedFiles();
		}
		
		return this.plainClient.getSuccessCount();
	}
	
	
	/**
	 * Sends one command without sendCommand's reconnect and returns 1 for a 2xx reply, 0
	 * otherwise. A null, empty or over-four-character command is replaced by NOOP, and an empty
	 * arg2 sends the command alone. An I/O failure is printed and rethrown as "550 ".
	 */
	public int sendRawCommand( String arg1 , String arg2 ) throws IOException {
		
		lastActivityTime = System.currentTimeMillis();
		
		try {
			
			if ( arg1 == null ) {
				arg1 = "NOOP";
			} else if ( arg1.length() <= 0 ) {
				arg1 = "NOOP";
			} else if ( arg1.length() > 4 ) {
				arg1 = "NOOP";
			}
			
			
			String command = arg1;
			if ( arg2.length() <= 0 ) {
				if ( !FTPReply.isPositiveCompletion( useSecure ? secureClient.sendCommand( command ) : plainClient.sendCommand( command ) ) ){
					return 0;
				}
			} else {
				if ( !FTPReply.isPositiveCompletion( useSecure ? secureClient.sendCommand(command, arg2 ) : plainClient.sendCommand( command , arg2 ) ) ){
					return 0;
				}
			}			

		} catch (IOException e1) {
			e1.printStackTrace();
			throw new IOException( "550 " ) ;
		}
		
		return 1;	
	}
	
	/**
	 * Releases any pendingMap, then asks for a mapped name with SNMF. It returns "" without a
	 * usable HTTP port, when the handshake is skipped or below version 235, and "1", "2" or "3"
	 * like the other mapping queries. Unlike them, it does not record its result in pendingMap,
	 * and it talks to the client directly, so there is no reconnect.
	 */
	public String queryMapName() throws IOException {
		
		if ( httpPort <= 0 || noHandshake == true ) {
			return "";
		}
		
		if ( serverVersion < 235 ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
		
		try {
			
			if ( pendingMap.length() > 0 && serverVersion > 220 ) {
				
				if ( useSecure == false ) {
					FTPReply.isPositiveCompletion( plainClient.sendCommand("RMAP" , pendingMap ) );
				} else {
					FTPReply.isPositiveCompletion( secureClient.sendCommand("RMAP" , pendingMap ) );
				}
				pendingMap = "";
			}
			
			String command = "SNMF";
			
			if ( !FTPReply.isPositiveCompletion( ( useSecure ? secureClient.sendCommand( command ) : plainClient.sendCommand( command ) ) ) ){
				return "1";
			}
			
			String sToken;
			if ( useSecure == false ) {
				sToken = plainClient.getReplyString();
			} else {
				sToken = secureClient.getReplyString();
			}
			
			sToken = sToken.trim();
				
			if ( sToken.indexOf( " " ) < 0 ) {
				return "2";
			}
			
			String [] sParts = sToken.split( " " );
			sToken = sParts[1];
			if ( sToken.length() < 5 ) {
				return "3";
			}
			
			return sToken;

		} catch (IOException e1) {
			
			e1.printStackTrace();
			throw new IOException( "550 " ) ;		
		}
	
	}

	
	/**
	 * Optionally changes to from with changeDirectory, releases the previous mapping, then sends
	 * MAPF with arg. "1", "2" and "3" mean a refused command, a reply without a space and a second
	 * word shorter than five characters; a lost connection throws.
	 */
	public String mapRemoteFile( String from , String arg ) throws IOException {
		
		if ( httpPort <= 0 || noHandshake == true ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
			
		String sText;
		
		if ( from.length() > 0 ) {
			if ( changeDirectory( from , true ).checked == true ) {
				throw new IOException( "Disconnected" );
			}
		}
		
		if ( pendingMap.length() > 0 && serverVersion > 220 ) {
			ItemState stm = sendCommand( "RMAP" , pendingMap , true );
			pendingMap = "";
			
			if ( stm.checked == true ) {
				throw new IOException( "Disconnected" );
			}
		}
		
		ItemState mReto = sendCommand( "MAPF" , arg , true );
		if ( mReto.checked == true ) {
			throw new IOException( "Disconnected" );
		}
		
		if ( mReto.enabled == false ) {
			return "1";
		}
		
		sText = mReto.text.trim();
		if ( sText.indexOf( " " ) < 0 ) {
			return "2";
		}
		String [] sSplit = sText.split( " " );
		sText = sSplit[1];
		if ( sText.length() < 5 ) {
			return "3";
		}
		// The server's raw path becomes the new pendingMap before any rewriting, so the later RMAP
		// receives the server's own form while enhanced sessions get the rewriteMapPath form back.
		pendingMap = sText.trim();
		
		if ( serverVersion >= 241 && enhancedAuth ) {
			sText = rewriteMapPath( sText.trim() );
		}
		
		return sText;

	}
		
	/**
	 * Same as mapRemoteFile without the directory change: releases the previous mapping, sends
	 * MAPF with from, records the raw path and returns it, rewritten on enhanced sessions.
	 */
	public String getMappedFile( String from ) throws IOException {
		
		if ( httpPort <= 0 || noHandshake == true ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
       
        if ( pendingMap.length() > 0 && serverVersion > 220 ) {
        	ItemState stm = sendCommand( "RMAP" , pendingMap , true );
			
			if ( stm.checked == true ) {
				throw new IOException( "Disconnected" );
			}
			
        	pendingMap = "";
        }
        
        ItemState mReto = sendCommand( "MAPF" , from , true );
		if ( mReto.checked == true ) {
			throw new IOException( "Disconnected" );
		}
		
		if ( mReto.enabled == false ) {
			return "1";
		}
		
		String sToken = mReto.text.trim();				
		if ( sToken.indexOf( " " ) < 0 ) {
			return "2";
		}
		String [] sParts = sToken.split( " " );
		sToken = sParts[1];
		if ( sToken.length() < 5 ) {
			return "3";
		}
		
		pendingMap = sToken.trim();
		if ( serverVersion >= 241 && enhancedAuth ) {
			sToken = rewriteMapPath( sToken.trim() );
		}

		return sToken;
	
	}
	
	

	/**
	 * Like getMappedFile, but sends MAPS from version 261 on and accepts a reply token
	 * "first|second" carrying two paths.
	 */
	public String resolveMapping(String from) throws IOException {
		
		if ( httpPort <=  0 || noHandshake == true ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
			
		String command;
		
        if ( pendingMap.length() > 0 && serverVersion > 220 ) {
        	ItemState stm = sendCommand( "RMAP" , pendingMap , true );
			if ( stm.checked == true ) {
				throw new IOException( "Disconnected" );
			}
				
			pendingMap = "";
        }
        
        command = "MAPF";
        if ( serverVersion >= 261 ) {
        	command = "MAPS";
		}
		
        ItemState mReto = sendCommand( command , from ,  true );	        
        if ( mReto.checked == true ) {
			throw new IOException( "Disconnected" );
		}
		
		if ( mReto.enabled == false ) {
			return "1";
		}
		
		String sToken = mReto.text.trim();
		if ( sToken.indexOf( " " ) < 0 ) {
			return "2";
		}
		String [] sParts = sToken.split( " " );
		sToken = sParts[1];
		if ( sToken.length() < 5 ) {
			return "3";
		}
		
		String sRet ;
		String sRet2;
		
		// a reply of the form "first|second" carries two mapped paths
		if (sToken.indexOf("|") >= 0) {
			sParts = sToken.trim().split("\\|");
			// Only a split into exactly two pieces is treated as a pair; any other count keeps the
			// whole token as one path.
			if ( sParts.length != 2 ) {
				pendingMap = sToken.trim();
				if ( serverVersion >= 241 && enhancedAuth ) {
					sToken = rewriteMapPath( sToken.trim() );
					return sToken;
	  			}
				return sToken;
			}
			
			sRet = sParts[0].trim();
			sRet2 = sParts[1].trim();
			// Only the first path is recorded for the next RMAP. The second is rewritten and
			// appended only when longer than five characters, so "a/p_1_2.x|b/q_3_4.y" returns
			// both, while "a/p_1_2.x|b" returns the first alone.
			pendingMap = sRet;
			
			if ( serverVersion >= 241 && enhancedAuth ) {
				sRet = rewriteMapPath( sRet );
				if ( sRet2.length() > 5 ) {
					sRet2 = rewriteMapPath( sRet2 );
				}
			}
			
			if ( sRet2.length() > 5 ) {
				sRet = sRet + "|" + sRet2;
			}
			
			return sRet;
		
		} else {
			pendingMap = sToken.trim();
			
			if ( serverVersion >= 241 && enhancedAuth ) {
				return rewriteMapPath( sToken.trim() );
			}
			return sToken;
		}
	}
	
	/**
	 * Same reply handling as resolveMapping, but it first changes to from directly, ignoring the
	 * CWD result, and talks to the client without sendCommand, so there is no reconnect; I/O
	 * failures return "?" instead of throwing.
	 */
	public String resolveMappingIn( String from , String to ) throws IOException {
		
		if ( httpPort <=  0 || noHandshake == true ) {
			return "";
		}
		
		lastActivityTime = System.currentTimeMillis();
		
		if ( from.length() > 0 ) {			
			if ( this.useSecure == false ) {
				plainClient.changeWorkingDirectory( from );
    		} else {
    			secureClient.changeWorkingDirectory( from );
    		}				
		}
		
		try {	
			
	        if ( pendingMap.length() > 0 && serverVersion > 220 ) {
	        	
	        	if ( useSecure == false ) {
					FTPReply.isPositiveCompletion( plainClient.sendCommand("RMAP" , pendingMap ) );
				} else {
					FTPReply.isPositiveCompletion( secureClient.sendCommand("RMAP" , pendingMap ) );
				}
	        	
				pendingMap = "";
	        }
	        
	        String command = "MAPF";	        
	        if ( serverVersion >= 261 ) {
	        	command = "MAPS";
			}
	        
			
			if ( useSecure == false ) {
				
				if ( !FTPReply.isPositiveCompletion( plainClient.sendCommand( command , to ) ) ) return "1";
				
			} else {
				if ( !FTPReply.isPositiveCompletion( secureClient.sendCommand( command , to ) ) ) return "1";
			}
			
			String sToken;
			if ( useSecure == false ) {
				sToken = plainClient.getReplyString().trim();
			} else {
				sToken = secureClient.getReplyString().trim();
			}		
			
			if ( sToken.indexOf( " " ) < 0 ) return "2";
			String [] sParts;
			sParts = sToken.split( " " );
			sToken = sParts[1];
			if ( sToken.length() < 5 ) return "3";
			
			String sRet ;
			String sRet2;
			
			if (sToken.indexOf("|") >= 0) {
				sParts = sToken.trim().split("\\|");
				if ( sParts.length != 2 ) {
					pendingMap = sToken.trim();
					if ( serverVersion >= 241 && enhancedAuth ) {
						sToken = rewriteMapPath( sToken.trim() );
						return sToken;
		  			}
					return sToken;
				}
				
				sRet = sParts[0].trim();
				sRet2 = sParts[1].trim();
				pendingMap = sRet;
				
				if ( serverVersion >= 241 && enhancedAuth ) {
					sRet = rewriteMapPath( sRet );
					if ( sRet2.length() > 5 ) {
						sRet2 = rewriteMapPath( sRet2 );
					}
				}	
				
				if ( sRet2.length() > 5 ) {
					sRet = sRet + "|" + sRet2;
				}
				
				return sRet;
			
			} else {
				pendingMap = sToken.trim();
				
				if ( serverVersion >= 241 && enhancedAuth ) {
					return rewriteMapPath( sToken.trim() );
				}
				return sToken;
			}
			
		} catch (IOException e1) {
			
			e1.printStackTrace();
			return "?";
		}
	}

	// Orders by type, then optionally by name byte length, then by name; ".." comes first.
	public static final class FtpFileComparator implements Comparator<FTPFile> {
		
		/**
		 * Entries whose isFile() is false, directories and links alike, sort before files. Within
		 * one kind, with sortByByteLength on and neither name "..", shorter names in bytes come
		 * first; otherwise ".." leads among non-files and String.compareTo decides. Example:
		 * directories "aa", "b", ".." sort as "..", "b", "aa", or as "..", "aa", "b" with
		 * sortByByteLength off.
		 */
		@Override
		public int compare(FTPFile arg0, FTPFile arg1) {

			int first = 0;
		    if (arg0.isFile()) {
		    	first = 1;
		    } 
		    int second = 0;
		    if (arg1.isFile()) {
		    	second = 1;
		    } 
		    int n = 0;
		    
		    
		    if ( sortByByteLength && !arg0.getName().equals("..") && !arg1.getName().equals("..") ) {
			    if (  first == second )
			    {
			    	// getBytes() uses the platform default charset, so under UTF-8 a name like "é"
			    	// counts as two bytes and sorts after a one-byte name.
			    	if ( arg0.getName().getBytes().length != arg1.getName().getBytes().length )
			    	{
			    		if ( arg0.getName().getBytes().length < arg1.getName().getBytes().length )
			    		{		    			
			    			n = -1;			    			
			    		}
			    		else
			    		{			    			
			    			n = 1;			    			
			    		}
			    	}
			    }
		    }		    
		    
		    if ( first > second ) {
		    	return 1;
		    } else if ( first < second ) {
		    	return -1;
		    } else {

		    	if (n != 0)
		    	{
		    		if ( n > 0 )
		    		{
		    			return 1;
		    		}
		    		else
		    		{
		    			return -1;
		    		}
		    	}
		    	else
		    	{
		    		// The ".." test matches a two-character name containing "..", which can only
		    		// be ".." itself, and applies only to non-files; equal names return 0.
		    		if ( first == 0 ) {
		    			
		    			if ( arg0.getName().length() == 2 && ( arg0.getName().indexOf("..") >= 0  ) ) {
			    			return -1;
		    			}
		    			
			    		else {		    				    
			    			
			    			if ( arg1.getName().length() == 2 && ( arg1.getName().indexOf("..") >= 0  ) ) {
				    			return 1;
			    			}
			    		
			    			second = arg0.getName().compareTo( arg1.getName() );
			    			if ( second > 0 ) {
			    				return 1;
			    			} else if ( second < 0 ) {
			    				return -1;
			    			}
			    			
		    			} 
		    		} else {
		    			
		    			second = arg0.getName().compareTo( arg1.getName() );
		    			if ( second > 0 ) {
		    				return 1;
		    			} else if ( second < 0 ) {
		    				return -1;
		    			}
		    		}
		    	}
		    }
		    
		    
		    return 0;
		}
		
	}
	
	
	
	
	
	// Returns 0 when the remote copy matches in size (and time when requested), 1 after upload, -1 on failure.
	public int uploadIfChanged( File localFile , boolean autoDiffFile ) throws IOException {
		
		lastActivityTime = System.currentTimeMillis();
		
		transferredBytes = 0;
		// Directories return 0 without contacting the server.
		if ( localFile.isDirectory() ) return 0;
		String strRemoteFileName = localFile.getName();
		
		// The local time is in whole seconds, and localKb holds the byte length from
		// File.length().
		long localLatestTime = localFile.lastModified() / 1000;
		long localKb = localFile.length();
		
		int rStatus;
		String command;
		// SIZT reply fields: index 1 is the remote size and index 3 the remote time; a refused
		// command or fewer than four fields leads straight to an upload.
		command = "SIZT";
		
		if ( useSecure == false ) {
			rStatus = plainClient.sendCommand( command , strRemoteFileName );
		} else {
			rStatus = secureClient.sendCommand( command , strRemoteFileName );
		}
		
		if ( FTPReply.isPositiveCompletion( rStatus ) ) {
        	String sText;
        	
        	if ( useSecure == false ) {
        		sText = plainClient.getReplyString().trim();
        	} else {
        		sText = secureClient.getReplyString().trim();
        	}
        	
        	String [] sTemp = sText.split(" ");
        	if ( sTemp.length >= 4 ) {
        		int bCopy = 1;
        		long sHold = 0;
        		long sCloudKb = 0;
        		try {
	        		sHold = Long.parseLong( sTemp[3] );
				} catch ( NumberFormatException eg ) {
					eg.printStackTrace();
					sHold = 0;
				}
	        	if ( localLatestTime > 0 ) {
		        	// bCopy is cleared only when autoDiffFile is set and both times are known and
		        	// differ; skipping then needs equal sizes with bCopy still 1. Example: for a
		        	// 500-byte file at time 42, "213 500 x 42" returns 0, and "213 500 x 43"
		        	// uploads when autoDiffFile is set but returns 0 when it is not.
		        	if ( autoDiffFile && sHold > 0 && sHold != localLatestTime ) {
		        		bCopy = 0;
		        	}
	        	}
	        	try {
	        		sCloudKb = Long.parseLong( sTemp[1] );
				} catch ( NumberFormatException eg ) {
					eg.printStackTrace();
				}       	
	        	if ( sCloudKb == localKb && bCopy == 1 ) {
	        		return 0;
	        	}
        	}
		}
		
		// A failed or refused store returns -1; I/O errors from SIZT or from the upload propagate.
		boolean uploadState = uploadFile( localFile );
		if ( uploadState == true ) {
			return 1;
		}

		return -1;
	}
	


	/**
	 * Hands the list to the active client, whose method takes sCustomSrc before basePathStart, the
	 * reverse of this method's parameter order.
	 */
	public void startTransfer( List<String> list, String basePathStart , String sCustomSrc , boolean dirFile ) {
		if ( useSecure == false ) {
			plainClient.startTransfer( list , sCustomSrc , basePathStart , dirFile );
		} else {
			secureClient.startTransfer( list , sCustomSrc , basePathStart , dirFile );
		}
	 }
	
	
	/**
	 * Pages through GLMP from page 0 and concatenates entries as "path|name*". A reply like "200
	 * 7*foo|bar" moves the page to the returned index plus one, here 8, and adds "bar|foo*"; a
	 * reply without "*" just advances by one. The loop stops on a refused command, an unparsable
	 * index or a page above 1000, reconnects only for pages 0 and 1, and the method returns "5"
	 * when nothing was collected.
	 */
	public String listMappings() throws IOException {
		
		String sRet;
		String sSrcText;
		
		lastActivityTime = System.currentTimeMillis();
		
		sRet = "" ;
		int nPage = 0;
		while ( true ) {
			
			sSrcText = String.valueOf( nPage );
			
			if ( nPage > 1000 || nPage < 0 ) {
				break;
			}
			
			ItemState mReto;
			mReto = sendCommand( "GLMP", sSrcText ,  ( ( nPage <= 1 )?true:false) );
			
			if ( mReto.checked == true ) {
				
				throw new IOException( "Disconnected" );				
			}
			
			if ( mReto.enabled == false ) {
				
				break;
			}
			
			String sTxt;
			sTxt = mReto.text.trim();
						
			String [] sParts = null;
			sParts = sTxt.split("\\s+");
						
			if ( sParts.length >= 2 ) {
				sSrcText = sParts[1];
				
				// "index*..." carries the index of the entry just returned
				int sIndex ;
				sIndex = sSrcText.indexOf( '*' );
				if ( sIndex > 0 ) {
					sSrcText = sSrcText.substring(0 , sIndex);
					
					try {
						nPage = Integer.valueOf( sSrcText );
					} catch ( NumberFormatException ep ) {
			        	ep.printStackTrace();
			        	break;
			        } 
				}
				nPage ++;
				int i;
				i = sTxt.indexOf("|");
				int j;
				j = sTxt.indexOf("*");
				if ( i > j && j > 0 ) {
					j = j+1;
					sSrcText = sTxt.substring( j , i).trim();
					sRet = sRet + sTxt.substring(i+1).trim();
					sRet = sRet + "|";						
					sRet = sRet + sSrcText;
					sRet = sRet + "*";
				}
				continue;
			}
			
			nPage ++;
 		}

		if ( sRet.length() <= 0 ) return "5";

		return sRet;
	}
		
	/**
	 * Sends JKEY and returns the reply's second word; "0" covers a refused command, a reply
	 * without a space and an empty second word, and a lost connection throws.
	 */
	public String queryKey( String sKey8) throws IOException {
					
		lastActivityTime = System.currentTimeMillis();
		ItemState reto = sendCommand( "JKEY", sKey8,  true );
		
		if ( reto.checked == true ) {		
			throw new IOException( "Disconnected" );
		}
		
		if ( reto.enabled == false ) {		
			return "0";
		}
		
		String sResp = reto.text.trim();
		if ( sResp.indexOf( " " ) < 0 ) return "0";
		String [] sParts = sResp.split(" ");
		sResp = sParts[1].trim();
		if ( sResp.length() <= 0 ) return "0";
		return sResp;
	}
	
	/**
	 * The sign of eType picks the NEWU argument: positive gives "1", zero "0", negative "-1"; the
	 * ItemState is returned as sendCommand built it.
	 */
	public ItemState requestNewUser( int eType ) {
		
		lastActivityTime = System.currentTimeMillis();
		ItemState rj = sendCommand("NEWU", ( eType > 0 )?"1":( ( eType == 0 )?"0":"-1") , true );

		return rj;
	}

	/**
	 * Changes directory and on success stores the server's PWD in currentDir, using "/" for an
	 * empty answer; a refused CWD or an I/O error returns false and leaves currentDir as it was.
	 */
	public boolean setWorkingDir(String sCloudDir) {
		
		boolean flag = true;
		
		lastActivityTime = System.currentTimeMillis();
		
		try {
			flag = this.useSecure ?secureClient.changeWorkingDirectory( sCloudDir ) : plainClient.changeWorkingDirectory( sCloudDir );
			if ( flag == false ) {
				return false;
			}
			this.currentDir = ( ( this.useSecure == false ) ? this.plainClient.printWorkingDirectory() : this.secureClient.printWorkingDirectory() );
			if ( this.currentDir.length() <= 0 ) {
				this.currentDir = "/";
			}
			
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	/**
	 * Sends SKEY with the given key when it is longer than two characters; returns true only for a
	 * 2xx reply, and I/O errors give false.
	 */
	public boolean sendSessionKey( String sMacKey ) {
		
		if ( sMacKey.length() <= 2 ) {
			return false;
		}

		lastActivityTime = System.currentTimeMillis();
		
		try {
			if ( !FTPReply.isPositiveCompletion( this.useSecure ? this.secureClient.sendCommand("SKEY", sMacKey ) : this.plainClient.sendCommand("SKEY", sMacKey ) ) ){
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}

	
	/**
	 * Lower-case 64-character hex SHA-256 of the string's default-charset bytes, or "" if the
	 * algorithm is missing.
	 */
	public  String sha256Hex( String strInput ) {
		byte [] crypz;
		String sTmp = "";
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
			messageDigest.update( strInput.getBytes() );
			crypz = messageDigest.digest();
			StringBuilder strHexString = new StringBuilder("");
			int i = 0;
			for ( i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			
			sTmp = strHexString.toString();
			sTmp = sTmp.toLowerCase();
			sTmp = sTmp.trim();
			
		} catch ( NoSuchAlgorithmException e1 ) {
			e1.printStackTrace();
		}
		return sTmp;
	}
	
	/**
	 * Computes the value the server must echo in the RSPC check. With key k, token t and request
	 * r: A is the SHA-256 hex of k + "_M_x_" + lower(t) + r; B is "W-" + A without its first two
	 * characters + "_"; the result is the first 50 characters of the SHA-256 hex of B + t, with t
	 * in its original case. A null or empty k gives "0", as does a missing SHA-256.
	 */
	public String buildReverseKey( String sServerRandomString , String sUserToken , String sReqeustHexString ) {
		
		String sBuf = "";
		
		if ( sServerRandomString == null ) {
			return "0";
		}
		
		if ( sServerRandomString.length() <= 0 ) {
			return "0";
		}
		
		sBuf = sServerRandomString + "_M_x_";
		sBuf = sBuf + sUserToken.toLowerCase();
		sBuf = "W-" +  ( sha256Hex( sBuf + sReqeustHexString )).substring(2);
		sBuf = sBuf + "_";
		sBuf = sha256Hex( sBuf + sUserToken );
		
		if ( sBuf.length() >= 64 ) {
			sBuf = sBuf.substring( 0 , 50 );
			return sBuf;
		}
		
		return "0";
	}
	
	// Builds the login password; on enhanced servers also derives the session key.
	public String deriveKey( String sPwdMd5 , String sRandom , String sUnique ) {
		
		String sRet = "";
		
		String sTmp;
		
		if ( sUnique == null ) {
			return "?";
		}
		
		if ( sUnique.length() <= 0 ) {
			return "?";
		}
		
		// On enhanced sessions the session key is the first 36 hex characters of SHA-256 over
		// lower(unique) + "_W_" + key + "_" + lower(random). When called from connect, key is
		// hashWithDomain of the password either way: connect already applied it to passwordKey in
		// legacy mode, and it is applied here otherwise.
		if ( enhancedAuth && serverVersion >= 241 ) {
			
			String sPwdKey = sPwdMd5;
			if ( this.useLegacyHash == false ) {
				sPwdKey = this.hashWithDomain( sPwdMd5 );
			}
			
			try {
				sTmp = sUnique.toLowerCase();
				sTmp = sTmp + "_W_";
				sTmp = sTmp + sPwdKey;
				sTmp = sTmp + "_";
				sTmp = sTmp + sRandom.toLowerCase();
				
				MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
				messageDigest.update( sTmp.getBytes() );
				byte[] crypz = messageDigest.digest();
				StringBuilder strHexString = new StringBuilder("");
				for ( int i = 0 ; i < crypz.length ; i ++ ) {
					String hex = Integer.toHexString( crypz[i] & 0xFF );            
					if ( hex.length() == 1 ) {
						hex = '0' + hex;
					}
		            strHexString.append(hex);
				}
				
				this.sessionKey = strHexString.toString().toLowerCase().trim().substring( 0 , 36 );
			} catch ( NoSuchAlgorithmException e1 ) {
				e1.printStackTrace();
			}
		}
		
		// The login password takes two SHA-256 rounds: first over "$+K8" + upper(random) + key +
		// lower(unique), then over that hex + upper(unique) + "#" + lower(random). The result is
		// "=_" plus the second hex without its first two characters, 64 characters in all. A null
		// or empty unique gives "?", and a missing SHA-256 gives "0".
		sRet = "$+K8" + sRandom.toUpperCase();
		sRet = sRet + sPwdMd5;
		sRet = sRet + sUnique.toLowerCase();
		
		try {
			MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
			messageDigest.update( sRet.getBytes() );
			byte[] crypz = messageDigest.digest();
			StringBuilder strHexString = new StringBuilder("");
			for ( int i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			
			sRet = strHexString.toString().toLowerCase().trim();
			sRet = sRet + sUnique.toUpperCase();
			sRet = sRet + "#";
			sRet = sRet + sRandom.toLowerCase();
			
			MessageDigest messageDigest2 = MessageDigest.getInstance( "SHA-256" );
			messageDigest2.update( sRet.getBytes() );
			crypz = messageDigest2.digest();
			strHexString = new StringBuilder("");
			for ( int i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			
			sTmp = "=_" + strHexString.toString().toLowerCase().trim().substring( 2 );
			
			return sTmp;
		} catch ( NoSuchAlgorithmException e1 ) {
			e1.printStackTrace();
			return "0";
		}
	}
	
	/**
	 * Same digest as sha256Hex, but a missing algorithm yields "0" instead of "".
	 */
	public String sha256Hash( String sDataIn ) {
		byte[] crypz;
		try {
			MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
			messageDigest.update( sDataIn.getBytes() );
			crypz = messageDigest.digest();
			StringBuilder strHexString = new StringBuilder("");
			int i = 0;
			for ( i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			sDataIn = strHexString.toString();
			sDataIn = sDataIn.toLowerCase();
			sDataIn = sDataIn.trim();
		} catch ( NoSuchAlgorithmException ex ) {
			
			ex.printStackTrace();
			
			sDataIn = "0";
		}
		return sDataIn;
	}
	
	/**
	 * SHA-256 hex of the input with a constant suffix appended; connect and deriveKey use it to
	 * put the password into its passwordKey form, and "0" comes back if SHA-256 is missing.
	 */
	public String hashWithDomain( String sDataIn ) {
		String sData = sDataIn + "www.ftpvendor.example";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance( "SHA-256" );
			messageDigest.update( sData.getBytes() );
			byte[] crypz = messageDigest.digest();
			StringBuilder strHexString = new StringBuilder("");
			for ( int i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			return strHexString.toString().toLowerCase().trim();
		} catch ( NoSuchAlgorithmException ex ) {
			ex.printStackTrace();
			return "0";
		}
	}
	
	/**
	 * Lower-case 32-character MD5 hex of the default-charset bytes, or "" if MD5 is missing;
	 * prepareDataConnection hashes its token with it for the data-channel line.
	 */
	public String md5Hex( String strInput ) {
		String sTmp = "";
		try {
			MessageDigest messageDigest = MessageDigest.getInstance( "MD5" );
			messageDigest.update( strInput.getBytes() );
			byte[] crypz = messageDigest.digest();
			StringBuilder strHexString = new StringBuilder("");
			for ( int i = 0 ; i < crypz.length ; i ++ ) {
				String hex = Integer.toHexString( crypz[i] & 0xFF );            
				if ( hex.length() == 1 ) {
					hex = '0' + hex;
				}
	            strHexString.append(hex);
			}
			sTmp = strHexString.toString().toLowerCase().trim();
		} catch ( NoSuchAlgorithmException e1 ) {
			e1.printStackTrace();
		}
		return sTmp;
	}
	
	
}
