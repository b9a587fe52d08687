/*
 * Wraps one socket connection in buffered streams and keeps per-connection session values (user id
 * and encryption mode). Reads are passed to StreamUtil on the input stream. Writes stay in the
 * buffer until flush, which sendPacket calls once after writing all its parts in order. close
 * releases the input, the output and the socket, in that order.
 */
package com.mirator.protocol;

import com.mirator.util.StreamUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

public class Protocol {
	private Socket  socket;
	private BufferedInputStream  in;
	private BufferedOutputStream out;

	private String ASP_USER_ID 		= "";
	private String ENCRYPT_MODE 	= "";
	
	/**
	 * Every constructor ends here; the streams are wrapped once and reused for the life of the
	 * connection.
	 */
	public Protocol(Socket socket) throws Exception {
        this.socket		= socket;
        this.in			= new BufferedInputStream(socket.getInputStream());
        this.out		= new BufferedOutputStream(socket.getOutputStream());
    }


    public Protocol(String host, String port) throws Exception {
        // A non-numeric port string makes Integer.parseInt throw NumberFormatException before any
        // socket is opened.
        this(host, Integer.parseInt(port));
    }

	public Protocol(String host, int port) throws Exception {
        this(new Socket(host, port));
	}

    public boolean isReady() throws IOException {
    	return StreamUtil.readable(in, 1);
    }

	public boolean isReadable(int len) throws IOException {
		return StreamUtil.readable(in, len);
	}

    /**
     * Both parts are written into the buffer, and a single flush follows the last write.
     */
    public void sendPacket(byte[] header, byte[] body) throws IOException {
    	write(header);
    	write(body);
    	flush();
    }
    
    
	/**
	 * The fixed order (header, body, file header, file data) matches the layout of
	 * DeliverMultiMedia's builders.
	 */
	public void sendPacket(byte[] header, byte[] body, byte[] fileHeader, byte[] fileBody) throws IOException {
    	write(header);
    	write(body);
    	write(fileHeader);
    	write(fileBody);
    	flush();
    }
	

	public byte[] read(int size) throws IOException {
		return StreamUtil.read(in, size);
	}

    public int read(byte[] buffer) throws IOException {
        return StreamUtil.read(in, buffer);
    }

    /**
     * This only writes into the buffer; the bytes are not forced out until flush.
     */
    public void write(byte[] buffer) throws IOException {
        out.write(buffer);
    }

    public void flush() throws IOException {
        out.flush();
    }

    public Socket getSocket() {
        return socket;
    }

	public BufferedInputStream getInputStream() { return in; }
	
	public BufferedOutputStream getOutPutStream() { return out; }

	/**
	 * A failed close is printed and skipped so the next resource is still closed. A field is set
	 * to null only after its close succeeds. Once the socket is null, getRemoteAddr and
	 * getRemotePort throw NullPointerException.
	 */
	public void close() {

		if(in != null) {
			try {
				in.close();
				in = null;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if(out != null) {
			try {
				out.close();
				out = null;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if(socket != null) {
			try {
				socket.close();
				socket = null;

			} catch (IOException ioe) {

				ioe.printStackTrace();
			}
		}
	}

	/**
	 * A null argument keeps the previous id; any other value is stored trimmed.
	 */
	public void setUserID(String user) {
		if(user != null){
			ASP_USER_ID = user.trim();
		}
	}
	
	public String getUserID() {
		return ASP_USER_ID;
	}	

	/**
	 * Stored as given, with no trim and null allowed; getEncMode interprets it.
	 */
	public void setEncMode(String encMode) {
			ENCRYPT_MODE = encMode;
	}
	
	/**
	 * Returns false for null or "0" and true for any other value.
	 */
	public boolean getEncMode() {
		if( ENCRYPT_MODE == null || ENCRYPT_MODE.equals("0") ) {
			return false;
		} else {
			return true;
		}
	}
	
	public String getRemoteAddr() {
		return this.socket.getInetAddress().getHostAddress();
	}
	
	public String getRemotePort() {
		return String.valueOf(this.socket.getPort());
	}

	
}
