/*
 * Builds the SMS, MMS and bind request bodies and reads each field back at fixed offsets, checking
 * the 10-byte header (version, command, body length) and that every field lands where the gateway
 * reads it.
 */
package com.mirator.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirator.model.BasicMessage;
import com.mirator.model.ExtendMessage;
import com.mirator.util.ByteUtil;

import org.junit.jupiter.api.Test;

/** Request bodies read back field by field at the offsets the gateway side reads. */
class ProtocolTest {

	/**
	 * Decodes one fixed-width field and trims its padding.
	 */
	private static String field(byte[] src, int offset, int length) {
		return new String(src, offset, length).trim();
	}

	/**
	 * Renders a header as version|command|length, the length being the int at offset 6.
	 */
	private static String header(byte[] header) {
		return field(header, 0, 5) + "|" + field(header, 5, 1) + "|" + ByteUtil.getInt(header, 6);
	}

	@Test
	void requestBodiesReadBackAtTheGatewayOffsets() throws Exception {
		BasicMessage sms = new BasicMessage();
		sms.setUserMsgID("ID1");
		sms.setUserSender("02-1234-5678");
		sms.setUserReceiver("010-1234-5678");
		sms.setUserMessage("안녕 hello");
		sms.setUserMsgType("1");
		byte[] body = DeliverShort.makeRequestBody(sms);
		assertEquals("SAM20|3|211", header(DeliverShort.DELIVER_REQUEST_HEADER));
		assertEquals(211, body.length);
		// SMS layout: ID 20, sender 15, receiver 15, text 160, type 1, which sums to the 211 in
		// the header; the dashes in both numbers are gone.
		assertEquals("ID1|0212345678|01012345678|안녕 hello|1", field(body, 0, 20) + "|" + field(body, 20, 15) + "|"
				+ field(body, 35, 15) + "|" + field(body, 50, 160) + "|" + field(body, 210, 1));

		ExtendMessage mms = new ExtendMessage();
		mms.setUserMsgID("ID2");
		mms.setUserReceiver("01012345678");
		mms.setUserSubject("제목");
		mms.setUserMessage("text");
		mms.setUserMsgType("4");
		mms.setUserFileName("photo.jpg");
		mms.setUserFileSize(123456);
		body = DeliverMultiMedia.makeRequestBody(mms);
		byte[] fileHeader = DeliverMultiMedia.makeRequestFileHeader(mms);
		assertEquals("SAM20|3|2091", header(DeliverMultiMedia.DELIVER_REQUEST_HEADER));
		// The MMS body shares the first 50 bytes, then has subject 40 and text 2000, putting the
		// type at 2090 and the length at 2091.
		assertEquals("ID2|01012345678|제목|text|4", field(body, 0, 20) + "|" + field(body, 35, 15) + "|"
				+ field(body, 50, 40) + "|" + field(body, 90, 2000) + "|" + field(body, 2090, 1));
		// The file header carries a 1-character field, the 40-byte name, and the size as an int at
		// offset 41.
		assertEquals("1|photo.jpg|123456", field(fileHeader, 0, 1) + "|" + field(fileHeader, 1, 40) + "|"
				+ ByteUtil.getInt(fileHeader, 41));

		body = Bind.makeRequestBody("user", "secret", "0");
		assertEquals("SAM20|1|33", header(Bind.BIND_REQUEST_HEADER));
		// Bind body: user 16, password 16 and a 1-byte flag, 33 in all.
		assertEquals("user|secret|0", field(body, 0, 16) + "|" + field(body, 16, 16) + "|" + field(body, 32, 1));
	}
}
