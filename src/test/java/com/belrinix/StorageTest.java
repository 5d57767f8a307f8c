/*
 * Tests parsing of the rack's status line into a Result and the rules of DataService's device and
 * temporary tables, each test on a fresh database.
 */
package com.belrinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belrinix.base.Devices;
import com.belrinix.base.Result;
import com.belrinix.sqlite.DataService;
import com.belrinix.utils.JsonUtil;

import org.junit.Test;

/** The rack's status line and the local device tables. */
public class StorageTest extends AppTestBase {

	private static Devices rack(String id, String name) {
		Devices d = new Devices();
		d.setDeviceId(id);
		d.setGroupType(1);
		d.setDeviceType(2);
		d.setDeviceModel(3);
		d.setDeviceName(name);
		// The SSID is derived from the id, so a later check can show that updates leave it
		// untouched.
		d.setSsid("UMD_" + id);
		d.setMac(id);
		return d;
	}

	@Test
	public void statusLineBecomesResult() {
		// Each "/Dnn:v" field fills the matching getter; a field that is missing, like D06, gives
		// null, and a null line gives a null Result.
		Result r = JsonUtil.getResultObject("/D04:1/D05:0/D19:23/D20:55");
		assertEquals("1", r.getD04());
		assertEquals("0", r.getD05());
		assertEquals("23", r.getD19());
		assertEquals("55", r.getD20());
		assertNull(r.getD06());
		assertNull(JsonUtil.getResultObject(null));
	}

	@Test
	public void devicesTableRules() {
		DataService ds = new DataService(app);
		assertEquals(1, ds.insertDevice(rack("AC1122334455", "A")));
		// A second insert with the same device id returns -1 and keeps the first row.
		assertEquals(-1, ds.insertDevice(rack("AC1122334455", "B")));
		assertEquals(1, ds.insertDevice(rack("AC0000000002", "C")));
		assertTrue(ds.isDeviceExist("AC1122334455"));

		ds.updateRemoteId("AC1122334455", 7L);
		// The model is passed as the text "4" and read back as the int 4.
		ds.updateDevice("AC1122334455", "Balcony", "4");
		Devices first = ds.getDeviceList().get(0);
		assertEquals("Balcony", first.getDeviceName());
		assertEquals(4, first.getDeviceModel());
		assertEquals(7L, first.getRemoteDeviceId());
		assertEquals("UMD_AC1122334455", first.getSsid());

		// Deletes by cloud id, given as text, so only the row with remote id 7 goes.
		ds.deleteDeviceRemote("7");
		assertFalse(ds.isDeviceExist("AC1122334455"));
		assertEquals(1, ds.getDeviceList().size());
		ds.deleteDevice("AC0000000002");
		assertEquals(0, ds.getDeviceList().size());
	}

	@Test
	public void temporaryTableRules() {
		DataService ds = new DataService(app);
		assertEquals(1, ds.insertTemporary(rack("AC1122334455", "A")));
		// The temporary table also refuses a duplicate device id with -1.
		assertEquals(-1, ds.insertTemporary(rack("AC1122334455", "A")));
		ds.updateTemporaryDevice("AC1122334455", "Renamed");
		assertEquals("Renamed", ds.getTemporaryList().get(0).getDeviceName());
		ds.deleteTemporaryDevice("AC1122334455");
		assertTrue(ds.getTemporaryList().isEmpty());
	}
}
