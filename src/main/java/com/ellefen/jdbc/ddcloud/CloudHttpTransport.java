/*
 * Sends the driver's binary messages over HTTP for one connection and turns each reply into a
 * MessageReader. A POST starts with prepareRequest, whose writer fills the shared MessageBuffer,
 * and ends with doPost; GETs such as sendContinue and sendClear go straight to doGet. Both paths
 * add the Authorization and on-premise headers, execute on the connection's HTTP client and hand
 * the response to readResponse. That method reads the whole body into the same buffer, maps a bad
 * status or content type to an SQLException and repoints the one reply reader, so each call
 * overwrites what the previous call returned.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.cloud.message.StreamMessageWriter;
import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.ddcloudutil.MessageBuffer;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A HTTP transport handler for the JDBC driver.
 */
class CloudHttpTransport
{
    /**
     * Header name that readResponse looks up; a reply lacking it is treated as having no body to
     * parse.
     */
    static final String     CONTENT_TYPE		= "Content-Type";
	
    /**
     * Starting capacity of the shared message buffer; readResponse calls reset with the reply's
     * announced length when it has one.
     */
    private static final int BUFFER_SIZE = 16384;
    /**
     * Checked only against the announced Content-Length, so a reply of unknown length (-1) skips
     * this limit.
     */
    private static final int MAX_CONTENT_LENGTH = 100*1024*1024; // 100MB

    private final DDCloudImplConnection connection;
    /**
     * The only reader any request returns; readResponse points it at the buffer anew, so a reader
     * kept from an earlier call reads the latest reply.
     */
    private StreamMessageReader replyMessage;
    /**
     * Shared by both directions: prepareRequest writes the request body into it and readResponse
     * later reads the reply into it, so doPost sends the body before the reply replaces it.
     */
    private MessageBuffer messageBuffer;

    // A single post request and message buffer are reused for all requests.
    private HttpPost postRequest;
    private StreamMessageWriter requestMessage;
    /**
     * Every logp call here passes sessionLogId() in the source-method slot, so log records carry
     * the session hash rather than a method name.
     */
    Logger logger;
    
    /**
     * Indexed by a 4-bit value in toHex: 0 to 9 give digits, and 10 to 15 give A to F.
     */
    static char[] HEX_DIGITS = new char[] {
        '0', '1', '2', '3', '4', '5', '6', '7',
        '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    /**
     * Takes the logger and the converter factory from the connection; the POST request and its
     * writer are not made until the first prepareRequest.
     */
    CloudHttpTransport(DDCloudImplConnection connection, int sendBufferSize, int receiveBufferSize)
    {
		this.logger = connection.log;
		this.connection = connection;
		replyMessage = new StreamMessageReader(connection.utilFactory);
		messageBuffer = new MessageBuffer(BUFFER_SIZE);
    }

    /**
     * Start a new logical message. The returned MessageWriter is
     * finished when the request is posted.
     * 
     */
    final MessageWriter prepareRequest() throws SQLException
    {
    
		// Both are built together, so a null postRequest also means requestMessage has not been
		// made yet.
		if (postRequest == null) {
			requestMessage = new StreamMessageWriter(connection.utilFactory);
			postRequest = new HttpPost();
		} else {
			// reset lets the same HttpPost be executed again after the previous exchange.
			postRequest.reset();
		}
	
		// The writer starts on a new write of the shared buffer; doPost later sends that buffer's
		// bytes up to its length.
		requestMessage.reset(messageBuffer.beginWrite());
	
		return requestMessage;
    	
    }

    /**
     * Make a GET request.
     * 
     */
    final MessageReader doGet(String path, boolean retry, boolean logout) throws SQLException
    {
    	
		// Counts retries made, not attempts: with wsRetryCount 2 the GET is tried at most three
		// times.
		int retries = 0;
	
		// Each GET has its own request, so a cancel sent through the logout client does not
		// abort or replace a continue that is in flight.
		HttpGet getRequest = new HttpGet(URI.create(path));
		
		while (true) {
			
			try {
				// Headers are set again on every attempt; setHeader replaces the earlier value
				// instead of adding a duplicate.
				addAuthHeader(getRequest);
				// So with tracing on, every GET attempt carries its own MsgTS time.
				addOpasHeaders(getRequest);
		
				if (logger.isLoggable(Level.FINE)) {
					logger.logp(Level.FINE, logger.getName(), sessionLogId(), "GET - SessionToken: "
							+ sessionLogId() + " PATH: " + path);
				}
	
				// Logout requests go through a separate client.
				return readResponse((logout ? connection.getLogoutHttpClient()
						: connection.getHttpClient()).execute(connection.httpHost, getRequest));
			} catch (IOException e) {
				// Only I/O failures are retried, up to wsRetryCount extra attempts; an
				// SQLException from readResponse ends the call at once.
				if (retry && retries < connection.wsRetryCount) {
					// The count logged is the number of earlier retries, so the first retry logs
					// 0.
					connection.log.config(
							"Detected timeout. Retrying operation.  Retry count: " + retries);
						retries++;
						continue;
				} else {
					throw connection.toSqlException(e, false);
				}

			}
		}
    	
    }

    /**
     * Make a POST request.
     * 
     */
    final MessageReader doPost(String path, boolean retry) throws SQLException
    {
	
    	// Counts retries as in doGet, so wsRetryCount 0 means a single attempt.
    	int retries = 0;
    	
		// Relies on prepareRequest having been called, which creates postRequest and fills the
		// message buffer.
		postRequest.setURI(URI.create(path));
	
		try {
			// The message must be finished before the buffer length is read as the body size.
			requestMessage.finish();
		} catch (IOException e) {
			throw connection.toSqlException(e, false);
		}
	
		// Set once outside the loop, so a retry resends the same session token.
		addAuthHeader(postRequest);
		// The MsgTS header, when traced, is likewise stamped once, so a retried POST carries the
		// first attempt's time, unlike doGet, which stamps every attempt.
		addOpasHeaders(postRequest);
		
		while (true) {
			
			try {
				// Only execute can raise the IOException that triggers a retry, since readResponse
				// turns its own I/O errors into SQLException; the buffer therefore still holds the
				// request body when an attempt repeats.
				byte[] body = messageBuffer.getBytes();
		
				int bodyLength = messageBuffer.getLength();

				if (logger.isLoggable(Level.FINE)) {
					// An empty string instead of null keeps "null" out of the log text when no
					// session exists.
					String sessionToken = connection.sessionId == null ? "" : sessionLogId();
					logger.logp(Level.FINE, logger.getName(), sessionLogId(),
							"POST - Content length:  " + Integer.toString(bodyLength) + " SessionToken: "
									+ sessionToken + " PATH: " + path);
				}
		
				if (logger.isLoggable(Level.FINEST)) {
					logBytes(body, bodyLength, true);
				}
		
				// Only the first bodyLength bytes of the array are sent, because getBytes and
				// getLength are taken separately.
				ByteArrayEntity requestEntity = new ByteArrayEntity(body, 0, bodyLength,
						ContentType.DEFAULT_BINARY);
		
				// Setting the entity on each attempt replaces the one left by the failed attempt.
				postRequest.setEntity(requestEntity);
		
				// POST always uses the main HTTP client; only doGet can choose the logout client.
				return readResponse(connection.getHttpClient().execute(connection.httpHost, postRequest));
			} catch (IOException e) {
				if (retry && retries < connection.wsRetryCount) {
					connection.log.config(
							"Detected timeout. Retrying operation.  Retry count: " + retries);
						retries++;
						continue;
				} else {
					throw connection.toSqlException(e, false);
				}
			}
		}
    	
    }

    /**
     * Send a GET clear request for a stream.
     */
    final void sendClear(ExecutionStreamId id) throws SQLException
    {
		// The shared request path builder is rewritten in place; the string is taken before doGet
		// so later reuse cannot change it.
		StringBuilder path = connection.requestPath;
		// Truncate to the base request path
		path.setLength(DDCloudImplConnection.CLOUD_SERVICE_PATH_LENGTH);
		path.append("/clear");
		id.appendQuery(path, 2);
	
		// Clear is retried on I/O failure like other GETs and always goes through the main client,
		// never the logout one.
		MessageReader reader = doGet(path.toString(), true, false);
		
		// If the first byte read is already 255, the loop never runs and the clear succeeds with
		// nothing to handle.
		try {
			// Read replies until the end marker
			int opcode = reader.readUnsignedByte();
			// Only case 6 advances the opcode; every other value ends the loop by throwing.
			while (opcode != 255) {
				switch (opcode) {
				// The error list is read from the reply and thrown, so one error reply ends the
				// clear.
				case 5:
					throw connection.readErrors(reader, null);
	
				// Any number of server messages can come before the end marker; each is passed to
				// the connection before the next opcode is read.
				case 6:
					connection.handleServerMessage(reader);
					// Skip over the message's chunk end marker
					reader.readUnsignedByte();
					opcode = reader.readUnsignedByte();
					break;
	
				default:
					// Any other opcode, including an unexpected one after a server message, raises
					// error 18001.
					throw connection.exceptions.create(18001);
				}
			}
		} catch (IOException e) {
			throw connection.toSqlException(e, false);
		}
    	
    }

    /**
     * Builds its path like sendClear, with /continue and 3 passed to appendQuery, and returns the
     * reply unread for the caller to parse; like every GET, it is retried on I/O failure.
     */
    final MessageReader sendContinue(ExecutionStreamId id) throws SQLException
    {
		StringBuilder path = connection.requestPath;
		// Truncate to the base request path
		path.setLength(DDCloudImplConnection.CLOUD_SERVICE_PATH_LENGTH);
		path.append("/continue");
		id.appendQuery(path, 3);
	
		return doGet(path.toString(), true, false);
    	
    }

    /**
     * Figure out how to tell apart errors and replies and create the appropriate response package.
     */
    private final MessageReader
    readResponse(HttpResponse httpResponse) throws SQLException
    {
    	
	       // Kept outside the try so that the finally block closes the stream only when getContent
	       // succeeded.
	       InputStream content = null;
	
	        HttpEntity responseEntity = httpResponse.getEntity();
	        StatusLine statusLine = httpResponse.getStatusLine();
	        Header cthd = httpResponse.getFirstHeader(CONTENT_TYPE);
	
			// With no body or no Content-Type there is nothing to parse, so the status alone
			// becomes the error, with SQLState 08S01; a body is drained so its connection is released.
			if (responseEntity == null || cthd == null) {
				// consumeQuietly accepts a null entity and swallows its own errors, so the status
				// error below is raised either way.
				EntityUtils.consumeQuietly(responseEntity);
				int statusCode = statusLine.getStatusCode();
				String statusText = statusLine.getReasonPhrase();
				if (logger.isLoggable(Level.INFO)) {
					logger.logp(Level.INFO, logger.getName(), sessionLogId(),
							"REQUEST RETURNED: " + statusCode + " " + statusText);
				}
	            throw connection.exceptions.createException( 18002,
	            		new String[]{Integer.toString(statusCode), statusText}, "08S01");
			}

			
			// The header value is kept whole for the exact comparison made after the body is read.
			String contentType = cthd.getValue();
	        long contentLength = 0;
	
			try {
	            // Failures from getContent and from reading leave this method as an SQLException
	            // from toSqlException, never as an IOException that doGet or doPost would retry.
	            content = responseEntity.getContent();
	            // Content-Length can return -1 when unspecified
	            contentLength = responseEntity.getContentLength();
	            
	            if (logger.isLoggable(Level.FINE)) {
	            	int statusCode = statusLine.getStatusCode();
	            	String statusText = statusLine.getReasonPhrase();
	            	logger.logp(Level.FINE, logger.getName(), sessionLogId(),
	            			"REQUEST RETURNED: " + statusCode + " " + statusText + " CONTENT TYPE: "
	            					+ contentType
	            					+ " CONTENT LENGTH: " + contentLength);
	            }
	            
				// Bodies above 100MB are refused before any bytes are buffered.
				if (contentLength > MAX_CONTENT_LENGTH) {
					throw connection.exceptions.create(18001);
				}
	
				// Size the buffer for the announced content
				if (contentLength >= 0) {
					// The cast cannot overflow, since any length above MAX_CONTENT_LENGTH
					// (104857600 bytes) was rejected above; -1 (unknown length) leaves the buffer
					// unsized.
					messageBuffer.reset((int)contentLength);
				}
	
				// Pull the entire message into the buffer
	    		messageBuffer.readFrom(content);
                
                // The whole body is read before the status is checked, so an error reply is still
                // drained, logged at FINEST and its stream closed.
                int mbLen = messageBuffer.getLength();
	    		if (logger.isLoggable(Level.FINEST)) {
                    logBytes(messageBuffer.getBytes(), mbLen, false);
	    		}
                
	    		
				// Any status other than 200, even another 2xx, becomes error 18002 with no
				// SQLState, unlike the 08S01 given when the reply has no body or type.
				int statusCode = statusLine.getStatusCode();
				if (statusCode != 200) {
					throw connection.exceptions.createException( 18002,
							new String[]{Integer.toString(statusCode), statusLine.getReasonPhrase()}, null);
				}
	
				// Only binary stream replies are accepted
				if (!contentType.equals("application/octet-stream")) {
					// The test is an exact string match, so a type with parameters such as a
					// charset, or written in other case, is refused with error 18003.
					throw connection.exceptions.createException(18003, new String[] { contentType }, null);
				}
	
			} catch (IOException e) {
                throw connection.toSqlException(e, false);
			} finally {
				if (content != null) {
					try {
						// Runs on every path; a close failure here replaces any exception already
						// leaving the try block.
						content.close();
					} catch (IOException e) {
						throw connection.toSqlException(e, false);
					}
				}
			}
	
			// Point the message parser at the contents of the buffer
			replyMessage.setInput(messageBuffer.beginRead());
	
			return replyMessage;
	    	
    }

    /**
     * The token is sent as the whole Authorization value, with no scheme; with no session, nothing
     * is set on the request.
     */
    private final void addAuthHeader(HttpRequestBase request) {
    	String sessionToken = connection.sessionId;
    	if (sessionToken != null) {
    		request.setHeader("Authorization", sessionToken);
    	}
    }

    // Identifies the session in logs without revealing its token
    private String sessionLogId() {
    	String sessionToken = connection.sessionId;
    	// The hash shows which session a log line belongs to without printing the token; null when
    	// there is no session.
    	return sessionToken == null ? null : Integer.toHexString(sessionToken.hashCode());
    }

    final static public void appendTwoDigits(StringBuilder s, int v) {
		// Pads 0..9 to two digits, so 7 becomes "07"; values of 10 or more are appended unchanged.
		if (v <= 9) {
			s.append('0');
		}
		s.append(v);
    }
    
    final static public void appendThreeDigits(StringBuilder s, int v) {
		// Pads to three digits: 5 becomes "005", 42 becomes "042".
		if (v <= 9) {
			s.append("00");
		} else if (v <= 99) {
			s.append('0');
		}
		s.append(v);
    }
    
    /**
     * Nothing is added unless the connection has a connector id, so the trace bits have no effect
     * without one.
     */
    private final void addOpasHeaders(HttpRequestBase request) {
        // Identify the on-premise host
        String connectorId = connection.connectorId;
        if (connectorId != null) {
            request.setHeader("X-DataDirect-OPAS-Hostid", connectorId);
            int trace = connection.onPremiseTraceOptions;
            // Bit 1 of the trace options adds a MsgTS timestamp header, in the form
            // year-MM-ddTHH:mm:ss.SSS in the calendar's time zone.
            if ((trace & 1) != 0) {
            	Calendar c = connection.traceCalendar;
            	// The calendar and builder belong to the connection and are reused on each
            	// request, so two requests at once would share them.
            	StringBuilder s = connection.traceBuffer;
            	c.setTimeInMillis(System.currentTimeMillis());
            	s.setLength(0);
            	// The year goes in unpadded, while month, day and time fields get two digits and
            	// milliseconds three; hour 9, minute 5, second 0 and millisecond 7 give
            	// 09:05:00.007.
            	s.append(c.get(Calendar.YEAR)).append('-');
            	// Calendar.MONTH is zero-based, so January is 0 and needs +1.
            	appendTwoDigits(s, c.get(Calendar.MONTH) + 1);
            	s.append('-');
            	appendTwoDigits(s, c.get(Calendar.DAY_OF_MONTH));
            	s.append('T');
            	appendTwoDigits(s, c.get(Calendar.HOUR_OF_DAY));
            	s.append(':');
            	appendTwoDigits(s, c.get(Calendar.MINUTE));
            	s.append(':');
            	appendTwoDigits(s, c.get(Calendar.SECOND));
            	s.append('.');
            	appendThreeDigits(s, c.get(Calendar.MILLISECOND));
            	
            	request.setHeader("MsgTS", s.toString());
            }
        }
    }
	
    /**
     * Dumps a message body at FINEST as a header line naming request or reply and the length, then
     * rows of 32 bytes. For length 40, rows start at 0 and 32; the second row shows 8 hex pairs
     * and 24 blank ones, then the characters.
     */
    final void logBytes(byte[] bytes, int length, boolean isRequest) {
		int nulStart = Integer.MAX_VALUE;
		int nulEnd = Integer.MAX_VALUE;
	
		StringBuilder b = new StringBuilder();
	
		b.append(isRequest ? " request: " : " reply: ")
		 .append(length)
		 .append(" bytes\r\n");
	
		// Each row shows 32 bytes as hex followed by the same bytes as characters, padded with
		// blanks past the end.
		for (int i = 0; i <= length; i += 32) {
			b.append("\t");
			for (int j = i; j < i + 32; j++) {
				if (j < length) {
					byte thisByte = (j >= nulStart && j < nulEnd)
						? 0 : bytes[j];
					b.append(toHex(thisByte));
				} else {
					b.append("  ");
				}
				b.append(' ');
			}
			// Eight blanks separate the hex column from the character column in every row.
			b.append("        ");
			for (int j = i; j < i + 32; j++) {
				if (j < length) {
					byte thisByte = (j >= nulStart && j < nulEnd)
						? 0 : bytes[j];
					b.append(toPrintableChar(thisByte));
				} else {
					b.append(' ');
				}
			}
			b.append("\r\n");
		}
		b.append("\r\n");
	
		logger.logp(Level.FINEST, logger.getName(), sessionLogId(), b.toString());
	}
	
    /**
     * Returns a new two-char array, high nibble first: 0x3C gives '3' then 'C'.
     */
    static char[] toHex(byte b) {
		char[] result = new char[2];
		// The mask drops sign extension: byte -1 (0xFF) shifts to -1, and & 0xf gives 15, so "FF".
		result[0] = HEX_DIGITS[(b >> 4) & 0xf];
		result[1] = HEX_DIGITS[b & 0xf];
		return result;
	}
	
    static char toPrintableChar(byte b) {
		// Bytes are signed, so 0x80..0xFF are negative and fall under the first test; the second
		// catches only 0x7F.
		if (b <= 0x1F || b >= 0x7F) {
			return '.';
		}
		// Only 0x20 to 0x7E reach this cast, so each byte prints as its ASCII char.
		return (char)b;
	}
    
}
