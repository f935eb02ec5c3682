/*
 * Builds and reads delimited text frames held in Netty channel buffers, with every field encoded
 * as KSC5601. generate wraps a command number and fields between STX and ETX and ends each one
 * with DELIMITER. makeData puts the driver's standard header fields before the caller's fields,
 * and parse splits a received frame back into strings.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Locale;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;

public class Packet {

	public static ChannelBuffer generate(int cmd, String [] data) throws UnsupportedEncodingException {
		// The buffer has a fixed capacity of 1024 bytes, so the whole frame must fit or the write
		// throws.
		ChannelBuffer cb = ChannelBuffers.buffer(1024);

		cb.writeByte(Const.STX);
		cb.writeBytes(("" + cmd).getBytes("KSC5601")); // 명령
		cb.writeByte(Const.DELIMITER);
		for( int i = 0; i < data.length; i++ ) {
			cb.writeBytes(data[i].getBytes("KSC5601"));
			cb.writeByte(Const.DELIMITER);
		}
		cb.writeByte(Const.ETX);

		return cb;
	}

	public static ChannelBuffer generate(byte[] data) throws UnsupportedEncodingException {
		ChannelBuffer cb = null;

		// An empty array yields null; otherwise the buffer is sized exactly to the data.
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

		// Header order is phone number, "0", location, two-digit work state (3 becomes "03"),
		// "00", car number and id, followed by the params in order.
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
			// Location speed is in metres per second and is multiplied by 3.6 for km/h, so 10 m/s
			// becomes "036"; bearing is truncated to whole degrees.
			ret = LatLonConverter.getStringY(ActivityMain.last_location.getLatitude()) +
					LatLonConverter.getStringX(ActivityMain.last_location.getLongitude()) +
					String.format(Locale.getDefault(), "%03d%03d",
							(int) (ActivityMain.last_location.getSpeed() * 3.6f), (int) ActivityMain.last_location.getBearing());
		} else {
			ret = "000000000000000000000000000";
		}
		return ret;
	}

	public static ArrayList<String> parse(ChannelBuffer cb) throws UnsupportedEncodingException {
		ArrayList<String> list_data = new ArrayList<String>();
		int start = 0, end = 0;

		while(cb.readableBytes() > 0) {
			int b = cb.readByte();

			if (b == Const.STX) {
				start = cb.readerIndex();
			} else if(b == Const.ETX) {
				// 0x03 만나면 전부 파싱이 완료되었다는 판단하에 종료
				break;
			} else if (b == Const.DELIMITER) {
				// end is the delimiter's own index because readerIndex has already moved past it;
				// after STX, "12" and DELIMITER the bytes from start to end give "12", and two
				// delimiters in a row give an empty string.
				end = cb.readerIndex() - 1;

				if(start < end) {
					byte[] data = new byte[end - start];
					cb.readerIndex(start);
					cb.readBytes(data);
					list_data.add(new String(data, "KSC5601"));

					// reader index reset
					start = end + 1;
					cb.readerIndex(start);
				} else {
					list_data.add("");
					start = end + 1;
				}
			}
		}

		return list_data;
	}

}
