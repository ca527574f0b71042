/*
 * Assembles HTTP/1.1 responses in an in-memory buffer and writes each one to the client stream
 * with a single write and flush. writeResponse picks a 200 or 404 status from whether a body is
 * given, adds connection, cache, content-type, disposition and length headers, then the body, and
 * reports the body size to the StatsWriter. For bodies built up in pieces, callers write into the
 * stream from getDataStream and then call sendBuffered, which sends those bytes as a keep-alive
 * octet-stream response. The header byte arrays are static and shared by all instances.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

//-- This class provides several methods to write different kinds of HttpResponse to a connection.
public class HttpResponse {	

	private static Integer sharedCounter = new Integer(0);					
	private static int instanceCount;
	/**
	 * Taken from the static counter in construction order, so instances are numbered 0, 1, 2 and
	 * so on.
	 */
	private int instanceId;
	
	//-- boundary string used for multipart request
    public static String boundary = "mjpegboundary";
            
    //-- Static byte arrays for response types. Written as the Http response header Content-Type.
    //-- Avoid creating instances each time a response is written to a client.
    public final static byte[] htmlContentType = "Content-Type: text/html\r\n".getBytes();
    public final static byte[] jsContentType = "Content-Type: text/javascript\r\n".getBytes();
    public final static byte[] octetStreamContentType = "Content-Type: application/octet-stream\r\n".getBytes();
    public final static byte[] jarContentType = "Content-Type: application/x-java-archive\r\n".getBytes();
    public final static byte[] contentLengthHeader = "Content-Length: ".getBytes();
    public final static byte[] crlf = "\r\n".getBytes();
    public final static byte[] headerEnd = "\r\n\r\n".getBytes();
    public final static byte[] keepAliveHeader = "Connection: Keep-Alive\r\n".getBytes();
    public final static byte[] closeHeader = "Connection: close\r\n".getBytes();
    public final static byte[] okStatus = " 200 OK\r\n".getBytes();
    public final static byte[] notFoundStatus = " 404 Not Found\r\n".getBytes();
    public final static byte[] serverHeader = "Server: Demo Server\r\n".getBytes();
    public final static byte[] httpVersion = "HTTP/1.1".getBytes();
    public final static byte[] noCacheHeader = "Cache-Control: no-cache\r\n".getBytes();
    public final static byte[] privateCacheHeader = "Cache-Control: private\r\n".getBytes();   
    public final static byte[] jpegContentType = "Content-Type: image/jpeg\r\n".getBytes();
    public final static byte[] pngContentType = "Content-Type: image/png\r\n".getBytes();
    public final static byte[] gifContentType = "Content-Type: image/gif\r\n".getBytes();
    public final static byte[] xmlContentType = "Content-Type: text/xml\r\n".getBytes();
    public final static byte[] mp4ContentType = "Content-Type: video/mp4\r\n".getBytes();
    public final static byte[] mpegContentType = "Content-Type: video/mpeg\r\n".getBytes();
    public final static byte[] pdfContentType = "Content-Type: application/pdf\r\n".getBytes();    
    public final static byte[] multipartContentType = ("Content-Type: multipart/x-mixed-replace;boundary=" + boundary + "\r\n").getBytes();
    public final static byte[] boundaryLine = ("--" + boundary + "\r\n").getBytes();
	
    private DataOutputStream out;
    private ByteArrayOutputStream buffer ;
    private DataOutputStream dataOut ;
    private StatsWriter rateLimiter;
    
    public HttpResponse(DataOutputStream out, StatsWriter rateLimiter){
       
    	// Reused for every response from this instance; 32768 is only the starting capacity and
    	// the buffer grows past it.
    	buffer = new ByteArrayOutputStream(32768);
    	
    	dataOut = new DataOutputStream(buffer);
    	this.out = out;
    	this.rateLimiter = rateLimiter;
    	
		instanceId = instanceCount++;
    }    
    
    /**
     * Bytes written here accumulate in the shared buffer until sendBuffered sends them as one
     * response body.
     */
    public DataOutputStream getDataStream(){
    	return dataOut;
    }
    
	public void writeResponse(byte[] data, String type, String filename, boolean keepalive) throws IOException {
		
		// Clears anything left in the buffer so the status line starts at byte 0; sendBuffered has
		// already copied its body out before this runs.
		buffer.reset();
		
		dataOut = new DataOutputStream(buffer);
		
		dataOut.write(httpVersion);
		
		// A null body is the only way to get a 404; the two arrays join to "HTTP/1.1 200 OK" or
		// "HTTP/1.1 404 Not Found".
		dataOut.write( data != null ? okStatus : notFoundStatus);
					
		if (keepalive)
			dataOut.write(keepAliveHeader);
		else
			dataOut.write(closeHeader);
		
		// no-cache is sent only for responses without a filename; named files get no Cache-Control
		// header.
		if (filename == null)
			dataOut.write(noCacheHeader);
				
		if (data != null) {																					
			
			// type is a file extension compared case-sensitively, so "PNG" falls through to
			// octet-stream, and "jar" also maps to octet-stream; a null type with a non-null body
			// throws NullPointerException.
			if (type.equals("html") || type.equals("htm")) {
			
				dataOut.write(htmlContentType);
			} else if (type.equals("js")) { 
			
				dataOut.write(jsContentType);
				
			} else if (type.equals("jar")) { 
			
				dataOut.write(octetStreamContentType);
				
			} else if (type.equals("png")) {
				
				dataOut.write(pngContentType);

			} else if (type.equals("gif")) {
				
				dataOut.write(gifContentType);
				
			} else if (type.equals("jpg") || type.equals("jpeg")) {
			
				dataOut.write(jpegContentType);
								
			} else if (type.equals("pdf")) {		
				dataOut.write(pdfContentType);
				
			} else if (type.equals("xml")) {		
				dataOut.write(xmlContentType);
				
			} else if (type.equals("mp4")) {
				dataOut.write(mp4ContentType);
				
			} else if (type.equals("mpeg")) {
				dataOut.write(mpegContentType);
				
			} else {
			
				dataOut.write(octetStreamContentType);
			}		
			
		}	
		
		if (filename != null) {			
			// The filename is inserted exactly as given, without quoting.
			String fname = "Content-Disposition: inline; filename="+filename+"\r\n";			
			dataOut.write(fname.getBytes());			
		}
				
		dataOut.write(contentLengthHeader);
		
		if (data != null) {
						
			// The length is the body size in decimal, so a 5-byte body yields "Content-Length: 5"
			// followed by the blank line that ends the headers.
			dataOut.write(Integer.toString(data.length).getBytes());
			dataOut.write(headerEnd);
			// After the body, the StatsWriter is credited in bits (data.length << 3), so a
			// 1000-byte body adds 8000; a 404 adds nothing.
			dataOut.write(data);
			
			//-- count the bytes as they are sent out
			rateLimiter.addBytes(data.length << 3);
			
		} else  {
			
			// A 404 carries Content-Length: 0 and no body, so a keep-alive client knows where the
			// next response starts.
			dataOut.write("0".getBytes());
			dataOut.write(headerEnd); // empty data for 404
		}
		
		//-- write all data into the working socket streams
		dataOut.close();
		
		// Headers and body go out in one write, then the buffer is emptied for the next response.
		out.write(buffer.toByteArray());		
		out.flush();		
		buffer.reset();
	}

	public void sendBuffered() throws IOException {
		try {
				
			dataOut.close();						
			
			// The buffer is copied to an array before writeResponse resets it, so the accumulated
			// bytes become the body; "octet" matches no extension and yields
			// application/octet-stream.
			writeResponse(buffer.toByteArray(), "octet",null, true);				
									
		} catch (IOException e) {
			e.printStackTrace(System.out);
			// The error is logged and then rethrown, so the caller still sees the failure.
			throw e;
		}		
	}
	
}
