package cn.beldano.enterprise.calendar.protocol;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import cn.beldano.enterprise.calendar.PoorEditTestRunner;
import cn.beldano.enterprise.calendar.action.CreateEdit;
import cn.beldano.enterprise.db.bean.AgendaBean;
import cn.beldano.enterprise.activity.EntServer;
import cn.beldano.um3.data.MyApp;

/** An agenda item created on one device is listed by a full fetch (as on another device). */
@RunWith(PoorEditTestRunner.class)
public class AgendaListTest {

	private EntServer server;
	private MyApp app;

	@Before
	public void setUp() throws Exception {
		app = (MyApp) RuntimeEnvironment.getApplication();
		server = new EntServer(); // logged in as staff of an organisation
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private AgendaBean stored(String agendaId) {
		for (AgendaBean a : MyApp.db.findAll(AgendaBean.class)) {
			if (agendaId.equals(a.getAgendaId())) {
				return a;
			}
		}
		return null;
	}

	@Test
	public void createdItemIsListed() throws Exception {
		String agendaId = UUID.randomUUID().toString().toUpperCase();
		long now = System.currentTimeMillis();
		AgendaBean a = new AgendaBean();
		a.setLocalId(CreateEdit.random());
		a.setOrgid(app.getOrgid());
		a.setCreateumid(server.me);
		a.setAgendaId(agendaId);
		a.setSmsg("-[ ]周会");
		a.setStartdate(now);
		a.setEnddate(now + 3600000L);
		a.setCommittelist("");
		a.setWarnTips("");
		MyApp.db.save(a);
		app.enterprise.manageAgenda.sendAction(Protocol_Agenda_Manager.CREATE, a);
		for (int i = 0; i < 200 && stored(agendaId).getType() != 1; i++) {
			Thread.sleep(25);
		}
		assertEquals(1, stored(agendaId).getType());

		MyApp.db.deleteAll(AgendaBean.class);
		app.enterprise.getAgenda.queryAll();
		for (int i = 0; i < 200 && stored(agendaId) == null; i++) {
			Thread.sleep(25);
		}
		assertEquals("-[ ]周会", stored(agendaId).getSmsg());
	}
}
