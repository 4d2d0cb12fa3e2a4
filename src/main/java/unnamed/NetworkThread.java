package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Background HTTP polling thread, plus blocking requests.
 */
public final class NetworkThread implements Runnable {
	private String pendingUrl;
	private int intervalMillis;
	private Queue outQueue;
	private Queue inQueue;
	private String cookie;
	private Thread worker;
	private static NetworkThread instance;
	private static String gatewayUrl = "http://10.0.0.172/gamesrv_rc/servlet";
	private static String serverUrl  = "http://www.gamesrv.example/gamesrv_rc/servlet";
	private static boolean useOnlineHost = false;
	private boolean binaryMode;
	public byte[] prefixData;
	public static NetworkThread getInstance() {
		if (instance == null) {
			instance = new NetworkThread();
		} return instance;
	}
	
	private NetworkThread() {
		worker = new Thread(this);
		worker.start();
	}
	
	public static void setOnlineHost(boolean on) {
		useOnlineHost = on;
	}
	
	public static String getBaseUrl() {
		return useOnlineHost ? gatewayUrl : serverUrl;
	}

    /**
     * Sends a blocking request to the server and returns the response.
     * @param uri       a string containing the URI to which the request is being sent
     * @param data      the data to be posted to the server
     * @return          a stream over the response, or null if it is empty
     * @throws          RuntimeException if the request failed
     */
    public final DataInputStream request(String uri, byte[] data, boolean isBin) throws RuntimeException {
		byte[] recv;
		if ((recv = httpPost(uri, data, isBin, true)) != null) {
			if (recv.length > 0) {
				return new DataInputStream(new ByteArrayInputStream(recv));
			} else {
				return null;
			}
		} else {
			throw new RuntimeException();
    	}
    }
    
    public final void start(String uri,int interval, boolean isBin) {
    	pendingUrl = uri;
    	intervalMillis  = interval;
    	binaryMode  = isBin;
    	outQueue = new Queue(64);
    	inQueue  = new Queue(64);
    	// Wake the worker thread
    	synchronized (this) {
    		notify();
    	}
    }
    
	public final DataInputStream poll() throws Exception {
		DataInputStream ret = null;
		if (inQueue.size > 0) { 
			byte[] recv = null;
			synchronized (inQueue) {
				recv = (byte[])inQueue.take();	
			}
			if (recv == null) {
				throw new RuntimeException();
			} else {
				if (recv.length > 0) {
					ret = new DataInputStream(new ByteArrayInputStream(recv));
				} else {
					return null;
				}
			}
		}
		return ret;
	}

    public final void run() {
    	while (true) {
    		if (pendingUrl != null) {
    			byte[] recv;
				if (outQueue.size > 0) {
					ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(1024);
					DataOutputStream output = new DataOutputStream(bytesOut);
					try {
						while (outQueue.size > 0) {
							byte[] input = (byte[])outQueue.take();
							if (binaryMode) {
								output.writeInt(0xABCDEF);
								output.writeInt(input.length);
							} output.write(input);
						}
	 				} catch (Exception eX) {
					}
					recv = httpPost(pendingUrl, bytesOut.toByteArray(), binaryMode, false);
				} else {
					recv = httpPost(pendingUrl, null, binaryMode, false);
				} synchronized (inQueue) { 
					if (recv == null || recv.length == 0 || !binaryMode) {
						inQueue.put(recv);
					} else {
						ByteArrayInputStream bytesIn = new ByteArrayInputStream(recv);			
						DataInputStream input = new DataInputStream(bytesIn);
						try {
							while (input.readInt() == 0xABCDEF) {
								int length = input.readInt();
								if (length < 0 || length > input.available()) {
									break;
								}
								byte[] data = new byte[length];
								input.readFully(data);
								inQueue.put(data);
							}
						} catch (Exception eX) {
						}
					}
				} 
    		} else {
    			synchronized (this) { 
	    			try {
	    				if (pendingUrl == null) {
	    					wait();
	    				}
	    			} catch (Exception eX) {
	    			} 
    			}
    		} try {
    			Thread.sleep(intervalMillis);
    		} catch (Exception eX) {
    		}
    	}
    }
    
    /**
     * Makes a HTTP POST request.
     * 
     * @param uri       a string containing the URI to which the request is being sent
     * @param body      the data to be posted to the server
     * @return          the response body, an empty array if it could not be read,
     *                  or null if the request failed
     */
    private byte[] httpPost(String uri, byte[] body, boolean isBin, boolean initSession) {
    	HttpConnection http   = null;
    	DataOutputStream dout = null;
    	DataInputStream  din  = null;
    	try {
    		http = (HttpConnection)Connector.open(uri, Connector.READ_WRITE, true);
    		if (initSession && cookie != null) {
		    	http.setRequestProperty("Cookie", cookie);
    		}    	    
	    	http.setRequestMethod(HttpConnection.POST);   
	    	if (useOnlineHost) {
	    		http.setRequestProperty("X-Online-Host", serverUrl);
	    	}	    	
	    	if (isBin) {
	    		// Binary connection
	    		http.setRequestProperty("Content-Type", "application/octet-stream");
	    	} else {
	    		http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	    	}	    	
	    	dout = http.openDataOutputStream();
	    	// Prefix data only goes with the polling requests
	    	if (!initSession && prefixData != null) {
	    		dout.write(prefixData);
	    	} if (body != null) {
	    		dout.write(body);
	    	} dout.close();	    	
	    	if (initSession) {
	    		String temp = http.getHeaderField("Set-Cookie");
	    		if (temp != null) {
	    			// Strip the cookie attributes
	    			int end = temp.indexOf(';');
	    			cookie = end < 0 ? temp : temp.substring(0, end);
	    		}
	    	} int status = http.getResponseCode();
			if ((status == 200) || (status == 206)) {
				try {
					din = http.openDataInputStream();
		            StringBuffer buffer = new StringBuffer();
		            int ch;
		            while ((ch = din.read()) != -1) {
		                buffer.append((char) ch);
		            }		                
		            byte[] ret 	= buffer.toString().getBytes("ISO-8859-1");
		            din.close();
					return ret;
				} catch (Exception e) {
					return new byte[0];
				}
			} else {
				return null;
			}
    	} catch (Exception e) {
    		return null;
    	} finally {
    		try {
    			din.close();
    		} catch (Exception eX) {
    		}
    		try {
    			http.close();
    		} catch (Exception eX) {
    		}
    	} 
    } 
}
