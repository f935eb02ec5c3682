package com.calvavia.anyalltaxi.driver.pohanggi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Packet {

	/**
	 * Frame is 0x02, command digits, 0x1C, each field followed by 0x1C, then 0x03; e.g. cmd 12,
	 * data {"A"} gives 02 31 32 1C 41 1C 03. Capacity is fixed at 1024 bytes.
	 */
	public static ChannelBuffer generate(int cmd, String [] data) throws UnsupportedEncodingException {
		ChannelBuffer cb = ChannelBuffers.buffer(1024);

		cb.writeByte(0x02);
		cb.writeBytes(("" + cmd).getBytes("KSC5601")); // 명령
		cb.writeByte(0x1C);
		for( int i = 0; i < data.length; i++ ) {
			cb.writeBytes(data[i].getBytes("KSC5601"));
			cb.writeByte(0x1C);
		}
		cb.writeByte(0x03);

		return cb;
	}

	public static ChannelBuffer generate(byte[] data) throws UnsupportedEncodingException {
		ChannelBuffer cb = null;

		// Empty input yields null, not an empty buffer.
		if( data.length < 1 )
			return null;

		cb = ChannelBuffers.buffer(data.length);
		cb.writeBytes(data);

		return cb;
	}

	public static String [] makeData(String ... param) {
		String [] data;
		ArrayList<String> list_data = new ArrayList<String>();
		CalvaviaDriver driver = CalvaviaDriver.getInstance();

		// Seven fixed header fields always come before the caller's params, in this order.
		list_data.add(driver.getPhoneNumber());
		list_data.add("0");
		list_data.add(makeLocationData());
		list_data.add(String.format(Locale.getDefault(), "%02d", driver.getWorkState()));
		list_data.add("00");
		list_data.add("" + driver.getCarNumber());
		list_data.add("" + driver.getId());

		for( int i = 0; i < param.length; i++ ) {
			list_data.add(param[i]);
		}

		data = new String[list_data.size()];
		for( int i = 0; i < data.length; i++ ) {
			data[i] = list_data.remove(0);
		}

		return data;
	}

	public static String makeLocationData() {
		String ret = "";
		// 위도, 경도, 속도, 방향
		if( ActivityMain.last_location != null ) {
			// Speed goes from m/s to km/h, e.g. 10 m/s becomes "036"; bearing is truncated to
			// whole degrees.
			ret = "" + LatLonConverter.getStringY(ActivityMain.last_location.getLatitude()) +
					LatLonConverter.getStringX(ActivityMain.last_location.getLongitude()) +
					String.format(Locale.getDefault(), "%03d%03d",
							(int) (ActivityMain.last_location.getSpeed() * 3.6f), (int) ActivityMain.last_location.getBearing());
		} else {
			ret = "000000000000000000000000000";
		}
		return ret;
	}

	/**
	 * Each 0x1C closes a field, and 0x02 resets the field start. 0x03 ends parsing and leaves
	 * later bytes unread. Adjacent separators give "".
	 */
	public static ArrayList<String> parse(ChannelBuffer cb) throws UnsupportedEncodingException {
		ArrayList<String> list_data = new ArrayList<String>();
		int STX = 0, ETX = 0;

		while(cb.readableBytes() > 0) {
			int b = cb.readByte();

			if (b == 0x02) {
				STX = cb.readerIndex();
			} else if(b == 0x03) {
				// 0x03 만나면 전부 파싱이 완료되었다는 판단하에 종료
				break;
			} else if (b == 0x1C) {
				ETX = cb.readerIndex() - 1;

				if(STX < ETX) {
					byte[] data = new byte[ETX - STX];
					cb.readerIndex(STX);
					cb.readBytes(data);
					list_data.add(new String(data, "KSC5601"));

					// reader index reset
					STX = ETX + 1;
					cb.readerIndex(STX);
				} else {
					list_data.add("");
					STX = ETX + 1;
				}
			}
		}

		return list_data;
	}

}
