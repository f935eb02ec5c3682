package com.calvavia.anyalltaxi.driver.pohanggi;

import static com.calvavia.anyalltaxi.driver.pohanggi.Device.*;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obmevik.util.FileManager;

import dispatch.DispatchServer;

import java.util.List;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started as the host starts it, against the dispatch stand-in on a free port. */
public abstract class SignedInBase {
	static final String DRIVER = "01012345678";
	static final String OFFER = "call " + DRIVER + " 129.36 36.03 01055556666 중앙동 역앞 [1.2km] 짐 있음";

	protected DispatchServer server;
	protected Device device;
	protected ActivityMain main;

	/** Agreed earlier; the SIM gives the number; the stand-in listens on a free port. */
	protected void start(String sim) throws Exception {
		FileManager.writeObject(RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		server = new DispatchServer(0, "stubs/drivers.txt").start();
		server.responseTime = 3;
		device = new Device(sim, "127.0.0.1", server.getPort());
		main = device.start();
		device.fix(36.019, 129.343);
	}

	protected void signIn() throws Exception {
		start(DRIVER);
		waitFor("login", 10, () -> main.findViewById(R.id.bt_main_state).getVisibility() == View.VISIBLE);
	}

	@After
	public void tearDown() throws Exception {
		device.stop();
		if (server != null) server.stop();
	}

	protected List<String[]> received(String code, int count) {
		waitFor(count + " x " + code, 10, () -> server.received(code).size() >= count);
		return server.received(code);
	}

	protected void offer() {
		server.command(OFFER);
		waitFor("the offer", 10, () -> dialog(main) instanceof DialogCall);
	}

	/** Signed in, call 1 offered and accepted, and the boarding screen open. */
	protected ActivityController<ActivityGetIn> boarding() throws Exception {
		signIn();
		offer();
		click(dialog(main), R.id.bt_call_accept);
		received("6083", 1);
		return open(device.main, ActivityGetIn.class);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
