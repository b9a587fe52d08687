/*
 * Gateway stand-in: a small working replacement for the message gateway, another company's
 * server that can't be had here. It speaks the agent's "SAM20" protocol with the packet builders
 * of com.mirator.protocol: it binds the four connections of SMSDeliver, SMSReporter, MMSDeliver
 * and MMSReporter, takes each delivery, pushes a report for it to the report connection of the
 * same kind, and answers link checks. One line per event goes to standard output.
 *
 * Start (after the build): java -cp target/classes stubs/gateway/GatewayStub.java conf/backend.properties
 * The ports, ids and passwords are the SMS.* and MMS.* keys of that properties file.
 */
package gateway;

import com.mirator.model.ReportInfo;
import com.mirator.protocol.Bind;
import com.mirator.protocol.Command;
import com.mirator.protocol.DeliverMultiMedia;
import com.mirator.protocol.DeliverShort;
import com.mirator.protocol.Header;
import com.mirator.protocol.LinkCheck;
import com.mirator.protocol.Protocol;
import com.mirator.protocol.Report;
import com.mirator.util.ByteUtil;
import com.mirator.util.MessageUtil;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

public class GatewayStub {
	private static final int STATUS_DELIVERED = 0;
	private static final int STATUS_BROKEN = 1;
	private static final String[] TELECOMS = {"SKT", "KTF", "LGT"};

	private final Properties props;
	/** reports waiting for the report connection of each kind, "SMS" and "MMS" */
	private final Map<String, Deque<ReportInfo>> reports = Map.of(
			"SMS", new ConcurrentLinkedDeque<>(), "MMS", new ConcurrentLinkedDeque<>());
	/** the file of each MMS delivery, by message id */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** every line printed, oldest first */
	public final List<String> events = Collections.synchronizedList(new ArrayList<>());

	public GatewayStub(Properties props) {
		this.props = props;
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(args[0])) {
			props.load(in);
		}
		new GatewayStub(props).start();
	}

	/** Listens on the four ports; each connection is served by a thread of its own. */
	public void start() throws IOException {
		for (String kind : new String[] {"SMS", "MMS"}) {
			for (String side : new String[] {"DELIVER", "REPORT"}) {
				int port = Integer.parseInt(prop(kind + "." + side + ".PORT"));
				ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				print("LISTENING " + kind + " " + side + " ON " + port);
				thread(() -> {
					for (;;) {
						Socket socket = server.accept();
						thread(() -> serve(kind, side, socket));
					}
				});
			}
		}
	}

	private interface Work {
		void run() throws Exception;
	}

	private static void thread(Work work) {
		new Thread(() -> {
			try {
				work.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
	}

	private String prop(String key) {
		return props.getProperty(key, "").trim();
	}

	private void print(String line) {
		events.add(line);
		System.out.println(MessageUtil.currentLogDate() + " " + line);
	}

	private static String field(byte[] src, int offset, int length) {
		return new String(src, offset, length).trim();
	}

	private void serve(String kind, String side, Socket socket) throws Exception {
		String name = kind + " " + side;
		Protocol prtc = new Protocol(socket);
		DataInputStream in = new DataInputStream(prtc.getInputStream());
		ReportInfo pending = null;
		try {
			if (!bind(kind, name, prtc, in)) return;
			socket.setSoTimeout(100);
			for (;;) {
				byte[] header = readHeader(in);
				if (header == null) {
					// idle: a report connection pushes the oldest report, one at a time
					if ("REPORT".equals(side) && pending == null && (pending = reports.get(kind).peek()) != null) {
						prtc.sendPacket(Report.REPORT_REQUEST_HEADER, Report.makeRequestBody(pending));
						print("REPORT " + kind + " SENT [MSGID : " + pending.getUserUniqueNo() + "][STATUS : "
								+ pending.getUserSendStatus() + "][SEND_TIME : " + pending.getUserSendTime()
								+ "][TELECOM : " + pending.getUserTelecom() + "]");
					}
					continue;
				}
				String command = command(header);
				byte[] body = new byte[ByteUtil.getInt(header, Header.HEADER_VERSION_LENGTH + Header.HEADER_COMMAND_LENGTH)];
				in.readFully(body);
				if (Command.LINK_REQUEST_CMD_VALUE.equals(command)) {
					prtc.sendPacket(LinkCheck.LINK_RESPONSE_HEADER, LinkCheck.LINK_RESPONSE_BODY);
					print("LINK CHECK " + name);
				} else if (Command.DELIVER_REQUEST_CMD_VALUE.equals(command) && "DELIVER".equals(side)) {
					deliver(kind, prtc, in, body);
				} else if (Command.REPORT_RESPONSE_CMD_VALUE.equals(command) && pending != null) {
					reports.get(kind).remove(pending);
					print("REPORT " + kind + " ACKNOWLEDGED [MSGID : " + pending.getUserUniqueNo() + "]");
					pending = null;
				} else {
					print("UNEXPECTED COMMAND " + command + " ON " + name);
				}
			}
		} catch (IOException e) {
			// a report sent but not acknowledged stays queued for the next bind
			print("CONNECTION CLOSED " + name);
		} finally {
			prtc.close();
		}
	}

	private static String command(byte[] header) {
		return new String(header, Header.HEADER_VERSION_LENGTH, Header.HEADER_COMMAND_LENGTH);
	}

	/** The 10-byte header, or null when nothing arrives within the socket's timeout. */
	private static byte[] readHeader(DataInputStream in) throws IOException {
		byte[] header = new byte[Header.HEADER_LENGTH];
		try {
			header[0] = in.readByte();
		} catch (SocketTimeoutException e) {
			return null;
		}
		in.readFully(header, 1, header.length - 1);
		return header;
	}

	private boolean bind(String kind, String name, Protocol prtc, DataInputStream in) throws Exception {
		byte[] header = new byte[Header.HEADER_LENGTH];
		in.readFully(header);
		byte[] body = new byte[Bind.BIND_REQUEST_BODY_LENGTH];
		in.readFully(body);
		String id = field(body, 0, Bind.BIND_REQUEST_AUTHID_LENGTH);
		String password = field(body, Bind.BIND_REQUEST_AUTHID_LENGTH, Bind.BIND_REQUEST_AUTHPWD_LENGTH);
		boolean accepted = Command.BIND_REQUEST_CMD_VALUE.equals(command(header))
				&& id.equals(prop(kind + ".ID")) && password.equals(prop(kind + ".PASSWORD"));
		int result = accepted ? 0 : 1;
		prtc.sendPacket(Bind.BIND_RESPONSE_HEADER, Bind.makeResponseBody(result));
		print("BIND " + name + " [ID : " + id + "][RESULT : " + result + "]");
		return accepted;
	}

	private void deliver(String kind, Protocol prtc, DataInputStream in, byte[] body) throws Exception {
		boolean sms = "SMS".equals(kind);
		String msgId = field(body, 0, DeliverShort.DELIVER_REQUEST_MSGID_LENGTH);
		String receiver = field(body, DeliverShort.DELIVER_REQUEST_MSGID_LENGTH + DeliverShort.DELIVER_REQUEST_SENDER_LENGTH,
				DeliverShort.DELIVER_REQUEST_RECEIVER_LENGTH);
		String type = new String(body, body.length - 1, 1);
		int bodyLength = sms ? DeliverShort.DELIVER_REQUEST_BODY_LENGTH : DeliverMultiMedia.DELIVER_REQUEST_BODY_LENGTH;
		boolean whole = body.length == bodyLength && !receiver.isEmpty();
		String line = "DELIVER " + kind + " [MSGID : " + msgId + "][RECEIVER : " + receiver + "][TYPE : " + type + "]";
		if ("4".equals(type)) {
			byte[] fileHeader = new byte[DeliverMultiMedia.DELIVER_REQUEST_FILE_HEADER_LENGTH];
			in.readFully(fileHeader);
			String fileName = field(fileHeader, DeliverMultiMedia.DELIVER_REQUEST_FILENCT_LENGTH,
					DeliverMultiMedia.DELIVER_REQUEST_FILENAME_LENGTH);
			byte[] file = new byte[ByteUtil.getInt(fileHeader,
					DeliverMultiMedia.DELIVER_REQUEST_FILENCT_LENGTH + DeliverMultiMedia.DELIVER_REQUEST_FILENAME_LENGTH)];
			in.readFully(file);
			files.put(msgId, file);
			whole = whole && file.length > 0 && !fileName.isEmpty();
			line += "[FILE : " + fileName + "][SIZE : " + file.length + "]";
		}
		if (sms) {
			prtc.sendPacket(DeliverShort.DELIVER_RESPONSE_HEADER, DeliverShort.makeResponseBody(msgId, 0));
		} else {
			prtc.sendPacket(DeliverMultiMedia.DELIVER_RESPONSE_HEADER, DeliverMultiMedia.makeResponseBody(msgId, 0));
		}
		ReportInfo report = new ReportInfo();
		report.setUserUniqueNo(msgId);
		report.setUserReceiver(receiver);
		report.setUserSendTime(MessageUtil.currentDate());
		report.setUserTelecom(receiver.isEmpty() ? "" : TELECOMS[receiver.charAt(receiver.length() - 1) % TELECOMS.length]);
		report.setUserSendStatus(whole ? STATUS_DELIVERED : STATUS_BROKEN);
		reports.get(kind).add(report);
		print(line);
	}
}
