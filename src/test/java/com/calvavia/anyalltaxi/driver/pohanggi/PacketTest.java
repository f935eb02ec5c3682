/*
 * Checks that Packet.generate and Packet.parse round-trip a code and its fields, with an empty
 * field and Korean text included, and that parse stops after the first frame in a buffer.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.junit.Test;

public class PacketTest {
	@Test
	public void generatedFieldsParseBack() throws Exception {
		ChannelBuffer frame = Packet.generate(6031, new String[] {"01012345678", "", "김기사", "0"});
		assertEquals(Arrays.asList("6031", "01012345678", "", "김기사", "0"), Packet.parse(frame));
	}

	@Test
	public void parsingStopsAtTheEndOfTheFrame() throws Exception {
		ChannelBuffer two = ChannelBuffers.wrappedBuffer(Packet.generate(9992, new String[] {"a"}), Packet.generate(9993, new String[] {"b"}));
		assertEquals(Arrays.asList("9992", "a"), Packet.parse(two));
	}
}
