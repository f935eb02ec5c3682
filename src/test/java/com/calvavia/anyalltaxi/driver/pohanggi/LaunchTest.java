/*
 * Checks the startup gates ActivityMain goes through before login: the agreement, the phone
 * number, the network and GPS. Each test builds a Device pointed at port 1 on loopback, since none
 * of them depends on a server reply. tearDown stops the Device so the service and screen are
 * destroyed between tests. Files written with FileManager outlast a restart within a test, which
 * is how the questions asked only once are proven.
 */
package com.calvavia.anyalltaxi.driver.pohanggi;

import static com.calvavia.anyalltaxi.driver.pohanggi.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.widget.EditText;

import com.obmevik.util.FileManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 3: consent, the phone number, the network and GPS checks. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	/**
	 * Each test assigns this; tearDown calls stop on it unconditionally.
	 */
	private Device device;

	@After
	public void tearDown() {
		device.stop();
	}

	@Test
	public void agreementIsAskedOnceThenStored() throws Exception {
		device = new Device("01012345678", "127.0.0.1", 1);
		ActivityMain main = device.start();
		assertTrue(dialog(main) instanceof DialogAgreement);

		// Answering yes stores the marker string under FILE_NAME_AGREEMENT, which the other tests
		// write directly to skip this dialog.
		click(dialog(main), R.id.bt_agreement_yes);
		assertNull(dialog(main));
		assertEquals("agreement", FileManager.readObject(device.app, Const.FILE_NAME_AGREEMENT));

		// Destroying and restarting the screen on the same Device proves the stored agreement is
		// read back.
		device.main.pause().stop().destroy();
		main = device.start();
		assertNull("no dialog on the next start", dialog(main));
	}

	@Test
	public void declinedAgreementClosesWith99() throws Exception {
		device = new Device("01012345678", "127.0.0.1", 1);
		ActivityMain main = device.start();
		click(dialog(main), R.id.bt_agreement_no);
		assertTrue(main.isFinishing());
		// A declined agreement finishes the screen with RESULT_CODE_FINISH as its result.
		assertEquals(Const.RESULT_CODE_FINISH, shadowOf(main).getResultCode());
	}

	@Test
	public void phoneNumberIsAskedCheckedAndSaved() throws Exception {
		FileManager.writeObject(org.robolectric.RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		// With a null SIM number there is nothing to read, so the app must ask for the number.
		device = new Device(null, "127.0.0.1", 1);
		ActivityMain main = device.start();
		assertTrue(dialog(main) instanceof DialogPhoneNumber);

		EditText number = dialog(main).getView().findViewById(R.id.et_phone_number);
		// This number is refused with the error toast, and the dialog stays open for another try.
		number.setText("0212345678");
		click(dialog(main), R.id.bt_phone_number_ok);
		assertEquals(main.getString(R.string.phone_number_error), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog(main) instanceof DialogPhoneNumber);

		number.setText("01012345678");
		click(dialog(main), R.id.bt_phone_number_ok);
		assertNull(dialog(main));
		assertEquals("01012345678", FileManager.readObject(device.app, Const.FILE_NAME_PHONE_NUMBER));

		device.main.pause().stop().destroy();
		main = device.start();
		assertNull("nothing asked on the next start", dialog(main));
	}

	@Test
	public void simNumberWithCountryCodeBecomesLocal() throws Exception {
		FileManager.writeObject(org.robolectric.RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		// The country-code form is turned into the local form shown below without asking anything.
		device = new Device("+821012345678", "127.0.0.1", 1);
		ActivityMain main = device.start();
		assertNull(dialog(main));
		assertEquals("01012345678", CalvaviaDriver.getInstance().getPhoneNumber());
	}

	@Test
	public void offlineAsksForDataRoamingSettings() throws Exception {
		FileManager.writeObject(RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		device = new Device("01012345678", "127.0.0.1", 1);
		// With no active network, startup shows DialogNetwork instead of going on.
		shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		ActivityMain main = device.start();
		assertTrue(dialog(main) instanceof DialogNetwork);
		click(dialog(main), R.id.bt_network_ok);
		assertEquals(Settings.ACTION_DATA_ROAMING_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
	}

	@Test
	public void gpsOffAsksForLocationSettingsAndIsCheckedAgainWhenGnssStops() throws Exception {
		FileManager.writeObject(RuntimeEnvironment.getApplication(), Const.FILE_NAME_AGREEMENT, "agreement");
		device = new Device("01012345678", "127.0.0.1", 1);
		ActivityMain main = device.start();
		assertNull(dialog(main));

		// Turning the provider off is checked again once the GNSS status stops, which is what
		// brings up DialogGps.
		shadowOf(device.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(device.locationManager()).simulateGnssStatusStopped();
		waitFor("the GPS dialog", 5, () -> dialog(main) instanceof DialogGps);
		click(dialog(main), R.id.bt_gps_ok);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// The dialog is still showing after the settings intent is sent, so its close button can
		// finish the app.
		click(dialog(main), R.id.bt_gps_close);
		assertTrue(main.isFinishing());
	}
}
