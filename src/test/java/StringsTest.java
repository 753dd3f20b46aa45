/*
 * Loads the string tables for the current locale once, then checks lookups by index. Lookups are
 * tried with no argument, one argument or an argument array, and the per-character text tables are
 * checked for size.
 */
import org.junit.*;

public class StringsTest {

    @BeforeClass
    public static void load() throws Exception {
        Strings.load(Strings.locale);
    }

    @Test
    public void tablesAreChosenByTheArguments() {
        Assert.assertTrue(Strings.isLoaded());
        Assert.assertEquals("Play", Strings.get(8));
        // The argument fills a placeholder: index 0 with "7" gives "Continue level 7", and index
        // 10 takes two arguments in order.
        Assert.assertEquals("Continue level 7", Strings.get(0, "7"));
        Assert.assertEquals("Anna rolled 9.", Strings.get(10, new String[] { "Anna", "9" }));
        Assert.assertEquals("Ore", Strings.getArray(44)[4]);
    }

    @Test
    public void everyCharacterHasItsTexts() {
        Assert.assertEquals(8, Strings.getArray(1).length);
        Assert.assertEquals(8, Strings.getArray(67).length);
        // For indices 0 to 5, getCycledTexts returns eight rows, each with at least two entries
        // and a non-empty second one.
        for (int i = 0; i < 6; i++) {
            String[][] speech = Strings.getCycledTexts(i);
            Assert.assertEquals(8, speech.length);
            for (int j = 0; j < 8; j++) {
                Assert.assertTrue(speech[j].length > 1 && speech[j][1].length() > 0);
            }
        }
    }
}
