// Stand-in for the taxi center's dispatch server (the real one commands the drivers' apps and can't
// be had here). It speaks the app's frames over TCP on 127.0.0.1 and keeps real state: drivers by
// phone from stubs/drivers.txt, the details and picture a 6300 stored, the calls the operator
// creates and what became of them, the notices. Run it alone with an operator console:
//   java -cp target/classes dispatch.DispatchServer [port] [drivers file]
// or start it in-process (tests): new DispatchServer(0, "stubs/drivers.txt").start().
package dispatch;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DispatchServer {
	static final Charset KSC = Charset.forName("KSC5601");
	static final String HELP = "commands:\n"
			+ "  drivers                                   list drivers and their state\n"
			+ "  calls                                     list calls\n"
			+ "  call PHONE LON LAT CUSTOMER MESSAGE       offer a new call (9082); MESSAGE like '중앙동 역앞 [1.2km] 짐 있음'\n"
			+ "  cancel CALL                               the customer cancels (9085)\n"
			+ "  board CALL                                mark the customer on board (9051)\n"
			+ "  done CALL                                 finish the trip from the center (9052)\n"
			+ "  notice TITLE`CONTENT                      store a notice and push it to every driver (9086)\n"
			+ "  empty PHONE | full PHONE                  set the driver's car empty (9992) or full (9993)\n"
			+ "  help | quit";

	enum State { OFFERED, ALLOCATED, DRIVE, DONE, CANCELLED, REJECTED }

	static class Driver {
		String phone, name, model, color, message = "", location = "";
		int id, carNumber, workState;
		byte[] picture = new byte[0];
		Session session;
	}

	static class Call {
		int id, px, py;
		String phone, customer, message;
		State state = State.OFFERED;
		long regDate = now(), setDate, runDate, doneDate;
	}

	public int responseTime = 15;
	final int centerId = 1;
	final Map<String, Driver> drivers = new LinkedHashMap<>();
	final Map<Integer, Call> calls = new LinkedHashMap<>();
	final List<String[]> notices = new ArrayList<>();
	/** Every frame received, as parsed, for the console and for tests. */
	public final List<String[]> received = new ArrayList<>();
	private ServerSocket serverSocket;
	private final int port;

	public DispatchServer(int port, String driversFile) throws IOException {
		this.port = port;
		for (String line : Files.readAllLines(Paths.get(driversFile))) {
			if (line.startsWith("#") || line.trim().isEmpty()) continue;
			String[] f = Arrays.copyOf(line.split("\t", -1), 6);
			Driver d = new Driver();
			d.phone = f[0];
			d.id = Integer.parseInt(f[1]);
			d.carNumber = Integer.parseInt(f[2]);
			d.name = f[3] == null ? "" : f[3];
			d.model = f[4] == null ? "" : f[4];
			d.color = f[5] == null ? "" : f[5];
			drivers.put(d.phone, d);
		}
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	public DispatchServer start() throws IOException {
		serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		daemon(() -> {
			while (!serverSocket.isClosed()) {
				try {
					Session s = new Session(serverSocket.accept());
					daemon(s::run);
				} catch (IOException e) {
					return;
				}
			}
		});
		return this;
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	public void stop() throws IOException {
		serverSocket.close();
		synchronized (this) {
			for (Driver d : drivers.values()) if (d.session != null) d.session.close();
		}
	}

	static void daemon(Runnable r) {
		Thread t = new Thread(r);
		t.setDaemon(true);
		t.start();
	}

	/** The received frames with this code, oldest first. */
	public synchronized List<String[]> received(String code) {
		List<String[]> list = new ArrayList<>();
		for (String[] f : received) if (f[0].equals(code)) list.add(f);
		return list;
	}

	/** One connection from an app. */
	class Session {
		final Socket socket;
		final OutputStream out;
		Driver driver;

		Session(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				String[] f;
				while ((f = readFrame(in)) != null) {
					byte[] raw = null;
					if (f[0].equals("6300")) {
						raw = new byte[Integer.parseInt(f[11])];
						in.readFully(raw);
					}
					synchronized (DispatchServer.this) {
						received.add(f);
						System.out.println("<< " + String.join(" | ", f));
						handle(this, f, raw);
					}
				}
			} catch (Exception e) {
				System.out.println("connection closed: " + e);
			} finally {
				close();
			}
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		/** One frame at a time, with a pause, since the app reads one frame per received chunk. */
		synchronized void send(byte[] frame) {
			try {
				out.write(frame);
				out.flush();
				Thread.sleep(50);
			} catch (IOException | InterruptedException e) {
				close();
			}
		}

		void sendText(String code, Object... values) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			b.write(0x02);
			b.writeBytes(code.getBytes(KSC));
			b.write(0x1C);
			String phone = driver == null ? "" : driver.phone;
			for (Object v : concat(phone, "0", values)) {
				b.writeBytes(String.valueOf(v).getBytes(KSC));
				b.write(0x1C);
			}
			b.write(0x03);
			System.out.println(">> " + code + " " + Arrays.toString(values));
			send(b.toByteArray());
		}
	}

	static Object[] concat(Object a, Object b, Object[] rest) {
		Object[] all = new Object[rest.length + 2];
		all[0] = a;
		all[1] = b;
		System.arraycopy(rest, 0, all, 2, rest.length);
		return all;
	}

	/** Reads the fields of one 0x02 ... 0x03 frame; null at the end of the stream. */
	static String[] readFrame(InputStream in) throws IOException {
		int b;
		while ((b = in.read()) != 0x02) if (b < 0) return null;
		List<String> fields = new ArrayList<>();
		ByteArrayOutputStream field = new ByteArrayOutputStream();
		while ((b = in.read()) != 0x03) {
			if (b < 0) return null;
			if (b == 0x1C) {
				fields.add(new String(field.toByteArray(), KSC));
				field.reset();
			} else {
				field.write(b);
			}
		}
		return fields.toArray(new String[0]);
	}

	Call heldCall(Driver d) {
		for (Call c : calls.values())
			if (d.phone.equals(c.phone) && (c.state == State.ALLOCATED || c.state == State.DRIVE)) return c;
		return null;
	}

	Call call(String id) {
		Call c = calls.get(Integer.parseInt(id));
		if (c == null) throw new IllegalArgumentException("no call " + id);
		return c;
	}

	/** Handles one request; f[1] to f[7] are the app's fixed header fields, its own follow. */
	void handle(Session s, String[] f, byte[] raw) {
		Driver d = drivers.get(f[1]);
		if (d != null) {
			d.location = f[3];
			d.workState = Integer.parseInt(f[4]);
		}
		switch (f[0]) {
			case "6031": // login
				s.driver = d;
				if (d == null) {
					s.sendText("9031", 0);
					return;
				}
				d.session = s;
				Call c = heldCall(d);
				if (c == null) {
					s.sendText("9031", d.id, 0, 0, 0, 0, 0, 0, responseTime, d.carNumber, centerId, 0, 0, d.workState, d.model, 0);
				} else {
					s.sendText("9031", d.id, 0, 0, 0, 0, 0, 0, responseTime, d.carNumber, centerId, 0, 0, d.workState, d.model,
							c.id, c.px, c.py, c.customer, c.customer, c.message);
				}
				return;
			case "6041": // the call the driver holds
				c = d == null ? null : heldCall(d);
				if (c == null) s.sendText("6041", 0);
				else s.sendText("6041", 1, String.join("`", "" + c.id, "" + c.px, "" + c.py, c.customer, c.customer, c.message,
						c.state == State.ALLOCATED ? "1" : "2"));
				return;
			case "6042": // notice list
				Object[] values = new Object[notices.size() + 1];
				values[0] = notices.size();
				for (int i = 0; i < notices.size(); i++) values[i + 1] = String.join("`", notices.get(i));
				s.sendText("6042", values);
				return;
			case "6074": // 1 accept, 2 reject, 3 no answer
				c = call(f[8]);
				if (!f[9].equals("1")) {
					if (c.state == State.OFFERED) c.state = State.REJECTED;
				} else if (c.state == State.OFFERED && d != null && d.phone.equals(c.phone) && now() - c.regDate <= responseTime) {
					c.state = State.ALLOCATED;
					c.setDate = now();
					s.sendText("9083", c.id, c.py, c.px, c.customer, c.customer);
				} else {
					s.sendText("9084", c.id);
				}
				return;
			case "6051": // boarded
				c = call(f[8]);
				c.state = State.DRIVE;
				c.runDate = now();
				return;
			case "6052": // dropped off
				c = call(f[8]);
				c.state = State.DONE;
				c.doneDate = now();
				return;
			case "6075": // the driver cancels
				call(f[8]).state = State.CANCELLED;
				return;
			case "6022": // statistics: for last month, this month and today, all, done and cancelled
				LocalDate day = LocalDate.parse(f[8], java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
				List<Object> counts = new ArrayList<>();
				counts.addAll(count(d, day.minusMonths(1).withDayOfMonth(1), day.withDayOfMonth(1)));
				counts.addAll(count(d, day.withDayOfMonth(1), day.plusDays(1)));
				counts.addAll(count(d, day, day.plusDays(1)));
				s.sendText("9022", counts.toArray());
				return;
			case "6320": // today's finished trips, twelve fields each
				List<Object> rows = new ArrayList<>();
				for (Call t : calls.values()) {
					if (d == null || !d.phone.equals(t.phone) || t.state != State.DONE || !day(t.regDate).equals(LocalDate.now())) continue;
					String[] w = Arrays.copyOf(address(t.message).split(" ", 4), 4);
					for (String p : w) rows.add(p == null ? "" : p);
					rows.addAll(Arrays.asList(t.px, t.py, 3, t.regDate, t.setDate, t.runDate, t.doneDate, t.customer));
				}
				rows.add(0, rows.size());
				s.sendText("9320", rows.toArray());
				return;
			case "6300": // driver details, then the raw picture
				boolean ok = d != null && raw.length > 0;
				if (ok) {
					d.name = f[8];
					d.model = f[9];
					d.color = f[10];
					d.picture = raw;
				}
				System.out.println(">> 9300 [" + (ok ? 1 : 0) + "]");
				s.send(ByteBuffer.allocate(7).putShort((short) 9300).putInt(1).put((byte) (ok ? 1 : 0)).array());
				return;
			case "6301": // the stored details
				if (d == null || d.picture.length == 0) {
					s.send(ByteBuffer.allocate(6).putShort((short) 9301).putInt(0).array());
					return;
				}
				byte[] name = d.name.getBytes(KSC), model = d.model.getBytes(KSC), color = d.color.getBytes(KSC);
				int size = 3 + name.length + model.length + color.length + 4 + d.picture.length;
				s.send(ByteBuffer.allocate(6 + size).putShort((short) 9301).putInt(size)
						.put((byte) name.length).put(name).put((byte) model.length).put(model)
						.put((byte) color.length).put(color).putInt(d.picture.length).put(d.picture).array());
				return;
			case "6310": // message to the center
				if (d != null) d.message = f[8];
				return;
			default: // 6000 logout, 6071 / 3071 location, 6083 acknowledgement: the state is noted above
		}
	}

	static String address(String message) {
		int start = message.indexOf('[');
		return (start > 0 ? message.substring(0, start) : message).trim();
	}

	static LocalDate day(long seconds) {
		return java.time.Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	List<Object> count(Driver d, LocalDate from, LocalDate to) {
		int all = 0, done = 0, cancelled = 0;
		for (Call c : calls.values()) {
			LocalDate day = day(c.regDate);
			if (d == null || !d.phone.equals(c.phone) || day.isBefore(from) || !day.isBefore(to)) continue;
			if (c.state == State.DONE) done++;
			if (c.state == State.CANCELLED) cancelled++;
			all++;
		}
		return Arrays.asList(all, done, cancelled);
	}

	Session session(String phone) {
		Driver d = drivers.get(phone);
		if (d == null || d.session == null) throw new IllegalArgumentException("driver " + phone + " is not signed in");
		return d.session;
	}

	/** Runs one operator command and returns what it printed. */
	public synchronized String command(String line) {
		String[] a = line.trim().split("\\s+", 6);
		try {
			switch (a[0]) {
				case "drivers":
					StringBuilder b = new StringBuilder();
					for (Driver d : drivers.values())
						b.append(String.format("%s id %d car %d %s %s %s state %d%s message '%s'%n", d.phone, d.id, d.carNumber,
								d.name, d.model, d.color, d.workState, d.session == null ? "" : " signed in", d.message));
					return b.toString();
				case "calls":
					b = new StringBuilder();
					for (Call c : calls.values()) b.append(String.format("%d %s %s %s%n", c.id, c.phone, c.state, c.message));
					return b.toString();
				case "call":
					Session s = session(a[1]);
					Call c = new Call();
					c.id = calls.size() + 1;
					c.phone = a[1];
					c.px = (int) (Double.parseDouble(a[2]) * 3600 * 1000 + 0.5);
					c.py = (int) (Double.parseDouble(a[3]) * 3600 * 1000 + 0.5);
					c.customer = a[4];
					c.message = a[5];
					calls.put(c.id, c);
					s.sendText("9082", c.id, 1, c.message);
					return "call " + c.id + " offered to " + c.phone;
				case "cancel":
					c = call(a[1]);
					c.state = State.CANCELLED;
					session(c.phone).sendText("9085", c.id);
					return "call " + c.id + " cancelled";
				case "board":
					c = call(a[1]);
					c.state = State.DRIVE;
					c.runDate = now();
					session(c.phone).sendText("9051", c.id);
					return "call " + c.id + " on board";
				case "done":
					c = call(a[1]);
					session(c.phone).sendText("9052", 1);
					return "call " + c.id + " drop-off sent";
				case "notice":
					String text = line.trim().substring(6).trim();
					if (!text.isEmpty()) notices.add(text.split("`", 2));
					for (Driver d : drivers.values()) if (d.session != null) d.session.sendText("9086", text.replace('`', '\n'));
					return "notice sent";
				case "empty":
				case "full":
					session(a[1]).sendText(a[0].equals("empty") ? "9992" : "9993");
					return a[1] + " set " + a[0];
				case "help":
					return HELP;
				default:
					return "unknown command; " + HELP;
			}
		} catch (RuntimeException e) {
			return "error: " + e.getMessage();
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5002;
		DispatchServer server = new DispatchServer(port, args.length > 1 ? args[1] : "stubs/drivers.txt").start();
		System.out.println("dispatch stand-in on 127.0.0.1:" + server.getPort() + "; type help");
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = console.readLine()) != null && !line.trim().equals("quit")) {
			if (!line.trim().isEmpty()) System.out.println(server.command(line));
		}
		server.stop();
	}
}
