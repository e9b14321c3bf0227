/*
 * Tests helpers that need no database: converting values between column types, normalizing and
 * rewriting SQL text, recoding and shrinking JPEG files, quicksort on arrays and lists, a growable
 * array, and event dispatch. Each test builds its own inputs, so the tests share no state and can
 * run in any order. Only the image test writes files, and it writes them under the JUnit temporary
 * directory.
 */
package bradetec;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class UtilTest {

	/**
	 * JUnit injects a fresh directory for each test; only the image files are written there.
	 */
	@TempDir
	Path dir;

	@Test
	void convertBetweenColumnTypes() {
		assertEquals(Long.valueOf(5), Conv.convert(5, Long.class));
		assertEquals(Integer.valueOf(7), Conv.convert("7", Integer.class));
		// A BigDecimal is narrowed to the primitive wrapper that was asked for.
		assertEquals(Short.valueOf((short) 3), Conv.convert(new BigDecimal("3"), Short.class));
		assertEquals("2.5", Conv.convert(2.5, String.class));
		assertEquals(Double.valueOf(2.5), Conv.convert(new BigDecimal("2.5"), Double.class));
		Date d = new Date(86400000L);
		// A java.sql.Timestamp turns into a plain Date that is equal by its millisecond value.
		assertEquals(d, Conv.convert(new java.sql.Timestamp(86400000L), Date.class));
		// Null passes through as null rather than becoming zero.
		assertNull(Conv.convert(null, Integer.class));
		// Primitive target classes are accepted; the number 1 converts to true.
		assertTrue(Conv.convert(1, boolean.class));
		assertEquals('Y', Conv.convert("Y", char.class));
		// The N column type with precision 12 and scale 2 maps to Double.
		assertEquals(Double.class, DataSmType.N.toJavaType(12, 2));
	}

	@Test
	void sqlCleanNormalizes() {
		// Outside quotes, the expected text is upper-cased, loses its line and block comments, and
		// has its runs of whitespace collapsed to one space; the literal 'x  y' keeps its two
		// spaces. Split operators such as "< =" and "< >" are joined, and the output ends with a
		// single space.
		assertEquals("SELECT A FROM T WHERE B <= 'x  y' AND C <> 1 ",
				Funs.sqlClean("  select a -- note\nfrom t /* c */ where b < = 'x  y'\r\n and c < > 1 "));
		// A string literal that is never closed is rejected rather than cleaned.
		assertThrows(RuntimeException.class, () -> Funs.sqlClean("select 'open"));
	}

	@Test
	void columnTypeQueryKeepsTheRealTablesOfTheFromList() {
		// Each pair is a query prefix and the FROM list the rewrite must keep. JOIN becomes a
		// comma list, subqueries in FROM are dropped, and aliases of real tables such as "T X"
		// stay.
		String[][] forms = {{"SELECT * FROM T, T2 WHERE T2.B = ", "T,T2"}, {"SELECT * FROM T JOIN T2 ON T.A = T2.A WHERE T2.B = ", "T,T2"},
			{"SELECT * FROM S,U WHERE U.B = ", "S,U"}, {"SELECT * FROM (SELECT A FROM T) S, U WHERE U.B = ", "U"},
			{"SELECT * FROM T X, (SELECT A FROM T) S WHERE X.B = ", "T X"}};
		// WHERE 1 = 0 returns no rows, so the built query only yields the type of column B.
		for (String[] f : forms)
			assertEquals("SELECT B FROM " + f[1] + " WHERE 1 = 0", Funs.sqlColumnType(f[0], Funs.sqlClear2Struct(f[0]), "SELECT", "B"));
	}

	@Test
	void recodeAndShrinkJpg() throws Exception {
		BufferedImage bi = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		File png = dir.resolve("a.png").toFile(), jpg = dir.resolve("a.jpg").toFile(), small = dir.resolve("s.jpg").toFile();
		ImageIO.write(bi, "png", png);
		Funs.reCodeJpg(png.getPath(), jpg.getPath());
		assertEquals(40, ImageIO.read(jpg).getWidth());
		// With null, the aspect ratio is kept: 40x20 scaled by 10/40 gives 10x5.
		Funs.shrinkJpg(jpg.getPath(), small.getPath(), 10, 10, null);
		BufferedImage s = ImageIO.read(small);
		assertEquals(10, s.getWidth());
		assertEquals(5, s.getHeight());
		// the default fills the blank around the picture
		Funs.shrinkJpg(jpg.getPath(), small.getPath(), 10, 10);
		// The four-argument form gives the full 10 in height instead of the 5 seen above.
		assertEquals(10, ImageIO.read(small).getHeight());
	}

	@Test
	void quicksortArraysAndLists() {
		Integer[] a = {5, 3, 9, 1, 7, 2, 8, 6, 4, 0, 15, 11, 13, 12, 14, 10};
		Sort.quicksort(a);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15), Arrays.asList(a));
		String[] s = {"bb", "a", "ccc"};
		// A custom comparator reverses the order by length.
		Sort.quicksort(s, Comparator.comparing(String::length).reversed());
		assertEquals(Arrays.asList("ccc", "bb", "a"), Arrays.asList(s));
		List<Integer> l = new ArrayList<>(Arrays.asList(3, 1, 2, 14, 12, 13, 11, 10, 9, 8, 7, 6, 5, 4));
		// The list is sorted in place.
		Sort.quicksort(l, Comparator.reverseOrder());
		assertEquals(Arrays.asList(14, 13, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1), l);
	}

	@Test
	void varArrayAddRemoveSet() {
		// Starting capacity 1, so adding "b" and "c" forces the array to grow.
		VarArray<String> v = new VarArrayClf<>(String.class, 1);
		assertEquals(0, v.add("a"));
		v.add("b");
		v.add("c");
		// Removing index 0 moves the last element, "c", into the hole, so insertion order is not
		// kept.
		assertEquals(2, v.remove(0));
		assertEquals("c", v.get(0));
		// set returns the value it replaced.
		assertEquals("c", v.set(0, "d"));
		assertEquals(Arrays.asList("d", "b"), Arrays.asList(v.get(0), v.get(1)));
		assertEquals(1, v.indexOf("b", 0));
		// Index 2 lies past the two remaining elements, whatever the backing capacity is.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> v.get(2));
	}

	@Test
	void delegatesCallInOrderAndStopOnException() throws Exception {
		List<String> seen = new ArrayList<>();
		EventDelegate<EventArgs> d = new EventDelegate<>();
		EventResponse<EventArgs> r1 = a -> seen.add("1");
		d.addEventResponse(r1);
		d.addEventResponse(a -> seen.add("2"));
		d.handleEvent(new EventArgs(this));
		// removeEventResponse reports true when the response was registered.
		assertTrue(d.removeEventResponse(r1));
		d.handleEvent(new EventArgs(this));
		// The first dispatch runs both responses in the order they were added; the second runs
		// only "2".
		assertEquals(Arrays.asList("1", "2", "2"), seen);

		EventDelegateThrows<EventArgs> t = new EventDelegateThrows<>();
		t.addEventResponse(a -> seen.add("3"));
		t.addEventResponse(a -> { throw new IllegalStateException("stop"); });
		t.addEventResponse(a -> seen.add("4"));
		// The throwing delegate passes the exception out and skips the responses after it, so "4"
		// is never added.
		assertThrows(IllegalStateException.class, () -> t.handleEvent(new EventArgs(this)));
		assertEquals("3", seen.get(seen.size() - 1));
	}
}
