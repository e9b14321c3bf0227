/*
 * Exercises the pools behind AppFactoryClf, and ConnPoolClf, ConnPoolClfOld and SeedPoolClf built
 * by hand. setUp recreates the MariaDB database BT_P1 and builds a fresh config database in the
 * temporary directory. That database holds unit P, model PM, server SRV whose URL ends in BT_P1,
 * the db names BT_P1 and BT_P2 on that server, one SM080 row for SRV, and SM040 rows for DataUnit
 * and DataModel. Hand-built pools get connections only from their needing event responses and must
 * be opened before borrowing. Every test needs the server at TestDb.SERVER to accept root with an
 * empty password, because setUp connects to it.
 */
package dorrenex;

import static org.junit.jupiter.api.Assertions.*;

import garvavel.DataModel;
import garvavel.DataUnit;

import bradetec.Dbms;

import java.nio.BufferOverflowException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Connection pools of SM080 on one MariaDB server with two db names, and the seed pools of SM040. */
public class PoolTest {

	@TempDir
	Path dir;

	@BeforeEach
	void setUp() throws Exception {
		// Connects without a database name so BT_P1 can be dropped and created again, giving each
		// test an empty database.
		try (Connection root = DriverManager.getConnection(TestDb.SERVER, "root", "")) {
			TestDb.run(root, "DROP DATABASE IF EXISTS BT_P1", "CREATE DATABASE BT_P1");
		}
		// TestDb.config closes the factory instance and rebuilds the config store, so these rows
		// are all the factory reads. Both db names map to SRV, so they share the single SM080 row,
		// whose second field is blank.
		TestDb.config(dir, TestDb.all(
				TestDb.unit(301, "P", "0", "P_ID N 9 0 N 0"), TestDb.model(301, "PM", "P"),
				new String[] {
					"INSERT INTO SM065 VALUES ('SRV', 'MySql', 'org.mariadb.jdbc.Driver', '" + TestDb.SERVER + "BT_P1')",
					"INSERT INTO SM070 VALUES ('BT_P1', 'SRV', 'root', '')",
					"INSERT INTO SM070 VALUES ('BT_P2', 'SRV', 'root', '')",
					"INSERT INTO SM080 VALUES ('SRV', ' ', 1, 1, 5, 10, 600, 600, 'N')",
					"INSERT INTO SM040 VALUES ('garvavel.DataUnit', ' ', 5, 90, 600)",
					"INSERT INTO SM040 VALUES ('garvavel.DataModel', ' ', 5, 90, 600)" }));
	}

	@AfterEach
	void tearDown() throws Exception {
		// The factory is closed before BT_P1 is dropped, and the next test's setUp starts from a
		// new instance.
		AppFactoryClf.closeInstance();
		TestDb.drop("BT_P1");
	}

	@Test
	void serverPoolGivesEachDbNameItsConnection() throws Exception {
		// Asked for in lower case, the name still comes back as "BT_P1", so the lookup ignores
		// case and reports the configured name.
		Conn c1 = AppFactoryClf.getInstanceConnection("bt_p1");
		Conn c2 = AppFactoryClf.getInstanceConnection("BT_P2");
		assertEquals("BT_P1", c1.getName());
		assertEquals("BT_P2", c2.getName());
		// The raw JDBC connection is kept so that its identity can be compared after the wrapper
		// is closed.
		Connection jc = c2.getConnection();
		c2.close();
		// A closed wrapper refuses further use with IllegalStateException, even though the JDBC
		// connection under it goes back to the pool.
		assertThrows(IllegalStateException.class, () -> c2.getName());
		// the closed connection goes back to the pool and is handed out again
		assertSame(jc, AppFactoryClf.getInstanceConnection("BT_P2").getConnection());
		c1.close();
	}

	@Test
	void dbNameWithItsOwnRowGetsItsOwnPoolInEitherOrder() throws Exception {
		// Both borrow orders run, so the result cannot depend on which pool is created first. In
		// each pass SRV2's default row ends in 'Y', while PDB2's own row ends in 'N'.
		for (String[] order : new String[][] {{"PDB1", "PDB2"}, {"PDB2", "PDB1"}}) {
			TestDb.config(dir, "INSERT INTO SM065 VALUES ('SRV2', 'MySql', 'org.mariadb.jdbc.Driver', '" + TestDb.SERVER + "BT_P1')",
					"INSERT INTO SM070 VALUES ('PDB1', 'SRV2', 'root', ''), ('PDB2', 'SRV2', 'root', '')",
					"INSERT INTO SM080 VALUES ('SRV2', ' ', 1, 1, 5, 10, 600, 600, 'Y'), ('SRV2', 'PDB2', 1, 1, 5, 10, 600, 600, 'N')");
			// Checks through a separate root connection on BT_P1, since SRV2's URL also ends in
			// BT_P1. W is recreated every pass, so rows from the first pass do not count in the
			// second.
			try (Connection root = DriverManager.getConnection(TestDb.SERVER + "BT_P1", "root", "")) {
				TestDb.run(root, "DROP TABLE IF EXISTS W", "CREATE TABLE W (W_DB VARCHAR(9))");
				for (String db : order) {
					Conn c = AppFactoryClf.getInstanceConnection(db);
					// The insert runs inside a transaction begun here, so only what close does
					// with it decides whether the row stays.
					c.beginTransaction();
					TestDb.run(c.getConnection(), "INSERT INTO W VALUES ('" + db + "')");
					c.close();
				}
				// PDB1 shares the server's pool, which commits on close; PDB2's own pool rolls back
				assertEquals(List.of("PDB1"), DbUtil.fillFirstColumn(root, "SELECT W_DB FROM W", true), order[0]);
			}
		}
	}

	@Test
	void concurrentBorrowsLeaveThePoolConsistent() throws Exception {
		// The last argument, 8, matches the cap shown at the end: eight distinct borrows succeed
		// and a ninth fails.
		ConnPoolClf pool = new ConnPoolClf("S", " ", 0, 0, 8);
		// Adds exactly getNeedNum new in-memory SQLite connections, each tagged with the sub
		// number the event asks for.
		pool.getEobjectNeeding().addEventResponse(a -> {
			for (int i = 0; i < a.getNeedNum(); i++)
				a.getObjs().add(new ConnClf(DriverManager.getConnection("jdbc:sqlite::memory:"), a.getSubNo(), Dbms.Sqlite));
		});
		// Connections passed to the closing event are closed here.
		pool.getEobjectToClosing().addEventResponse(a -> a.getObj().close());
		pool.open();
		// Eight threads, as many as the cap, each run 3000 borrow-and-close cycles, 24000 in all.
		ExecutorService ex = Executors.newFixedThreadPool(8);
		List<Future<?>> fs = new ArrayList<>();
		for (int t = 0; t < 8; t++)
			fs.add(ex.submit(() -> {
				for (int i = 0; i < 3000; i++)
					pool.borrow("A").close();
				return null;
			}));
		// get rethrows any worker's exception wrapped in ExecutionException, so a failure on
		// another thread fails the test.
		for (Future<?> f : fs)
			f.get();
		ex.shutdown();
		// all eight connections can be borrowed at once, each a different one, and no more
		Set<Connection> held = new HashSet<>();
		// None of these eight is closed. Because a set drops duplicates, a size of eight shows
		// that no connection was handed out twice after the concurrent cycles.
		for (int i = 0; i < 8; i++)
			held.add(pool.borrow("A").getConnection());
		assertEquals(8, held.size());
		// A ninth borrow must throw BufferOverflowException at once, so the pool's count stayed
		// correct through the contention.
		assertThrows(BufferOverflowException.class, () -> pool.borrow("A"));
		pool.close();
	}

	/**
	 * Adds getNeedNum connections to url, each tagged with the event's sub number; a need of zero
	 * adds none. Both pool classes below use it, so they get connections the same way.
	 */
	static void sqliteConns(PoolObjectNeedEventArgs<Conn> a, String url) throws Exception {
		for (int i = 0; i < a.getNeedNum(); i++)
			a.getObjs().add(new ConnClf(DriverManager.getConnection(url), a.getSubNo(), Dbms.Sqlite));
	}

	/** A seed whose name may be null. */
	public static class Seed {
		/**
		 * Package-visible so the needing response can set it straight to the requested sub number,
		 * null included.
		 */
		String name;
		public String getName() {
			return name;
		}
	}

	@Test
	void checksGoOnAfterAFailingSweep() throws Exception {
		// Atomic, because the pools fire these responses during timed checks while the test thread
		// sleeps.
		AtomicInteger newChecks = new AtomicInteger(), oldChecks = new AtomicInteger(), seedCloses = new AtomicInteger();
		ConnPoolClf pool = new ConnPoolClf("S", " ", 1, 1, 2);
		ConnPoolClfOld old = new ConnPoolClfOld("S", " ", 1, 1, 2);
		// With a check every second and the 3.5-second sleep below, there is room for about three
		// sweeps.
		pool.setCheckSecond(1);
		old.setCheckSecond(1);
		pool.getEobjectNeeding().addEventResponse(a -> sqliteConns(a, "jdbc:sqlite::memory:"));
		old.getEobjectNeeding().addEventResponse(a -> sqliteConns(a, "jdbc:sqlite::memory:"));
		// Only the first check throws; a count above one at the end shows that sweeps went on
		// after the failure.
		pool.getEobjectValidChecking().addEventResponse(a -> {
			if (newChecks.incrementAndGet() == 1)
				throw new IllegalStateException("check failed");
		});
		old.getEobjectValidChecking().addEventResponse(a -> {
			if (oldChecks.incrementAndGet() == 1)
				throw new IllegalStateException("check failed");
		});
		SeedPoolClf<Seed> seeds = new SeedPoolClf<Seed>(Seed.class, " ", 5, 0, 1);
		// Each need makes one Seed named after the requested sub number, so the borrows below show
		// the key arriving unchanged.
		seeds.getEobjectNeeding().addEventResponse(a -> {
			Seed sd = new Seed();
			sd.name = a.getSubNo();
			a.getObjs().add(sd);
		});
		// Only the first close throws; later closes show the pool kept closing seeds after a
		// failing one.
		seeds.getEobjectToClosing().addEventResponse(a -> {
			if (seedCloses.incrementAndGet() == 1)
				throw new IllegalStateException("close failed");
		});
		pool.open();
		old.open();
		seeds.open();
		// A null sub number is accepted and reaches the needing response as null.
		assertNull(seeds.borrow(null).getName());
		assertEquals("b", seeds.borrow("b").getName());
		Thread.sleep(3500);
		assertTrue(newChecks.get() > 1);
		assertTrue(oldChecks.get() > 1);
		assertTrue(seedCloses.get() > 1);
		pool.close();
		old.close();
		seeds.close();
	}

	@Test
	void proxiesPassDbErrorsAndReturnWithCommitOnClose() throws Exception {
		// A file database, unlike :memory:, is shared by every connection to the same path, so a
		// third connection can read what both pools wrote.
		String url = "jdbc:sqlite:" + dir.resolve("p.db");
		ConnPoolClf pool = new ConnPoolClf("S", " ", 0, 0, 2);
		ConnPoolClfOld old = new ConnPoolClfOld("S", " ", 0, 0, 2);
		pool.getEobjectNeeding().addEventResponse(a -> sqliteConns(a, url));
		old.getEobjectNeeding().addEventResponse(a -> sqliteConns(a, url));
		// Only the old pool commits on close. The table made through the new pool is created
		// outside any begun transaction.
		old.setCommitOnClose(true);
		pool.open();
		old.open();
		Conn c = pool.borrow("A");
		// Bad SQL must surface as the driver's SQLException from the proxy, not as some other
		// exception type.
		assertThrows(SQLException.class, () -> c.prepareStatement("NOT SQL"));
		TestDb.run(c.getConnection(), "CREATE TABLE W (W_ID INTEGER)");
		c.close();
		Conn o = old.borrow("A");
		assertThrows(SQLException.class, () -> o.prepareStatement("NOT SQL"));
		// The row is inserted in a transaction, so the later read through another connection finds
		// it only if close committed it.
		o.beginTransaction();
		TestDb.run(o.getConnection(), "INSERT INTO W VALUES (1)");
		o.close();
		try (Connection other = DriverManager.getConnection(url)) {
			assertEquals(List.of(1), DbUtil.fillFirstColumn(other, "SELECT W_ID FROM W", true));
		}
		pool.close();
		old.close();
	}

	@Test
	void seedPoolsHandOutClonesAndRefresh() throws Exception {
		// Two calls give two different DataUnit objects, each with the one column P_ID from the
		// config.
		DataUnit u1 = AppFactoryClf.getInstanceDataUnit("P"), u2 = AppFactoryClf.getInstanceDataUnit("P");
		assertNotSame(u1, u2);
		assertEquals(1, u2.getColCnt());
		DataModel m1 = AppFactoryClf.getInstanceDataModel("PM"), m2 = AppFactoryClf.getInstanceDataModel("PM");
		assertNotSame(m1, m2);
		// Units inside the two model copies are distinct objects as well.
		assertNotSame(m1.getDataUnit("P"), m2.getDataUnit("P"));

		// Adds column P_NM to unit P straight in the config, as position 2 with id 30102, which
		// follows the id * 100 + i rule.
		TestDb.run(AppFactoryClf.getInstanceCfgConn().getConnection(),
				"INSERT INTO SM020 VALUES ('P_NM', 'P_NM', 301, 2, 'P_NM', 'C', 10, 0, 'Y', NULL, '0', NULL, NULL, 30102)");
		// Still one column, because the pool goes on handing out copies of the seed it built
		// before the insert.
		assertEquals(1, AppFactoryClf.getInstanceDataUnit("P").getColCnt());
		// After rfreshPool("P"), both a new unit and the unit inside a new PM show two columns.
		AppFactoryClf.getInstanceMap().rfreshPool("P");
		assertEquals(2, AppFactoryClf.getInstanceDataUnit("P").getColCnt());
		assertEquals(2, AppFactoryClf.getInstanceDataModel("PM").getDataUnit("P").getColCnt());
	}
}
