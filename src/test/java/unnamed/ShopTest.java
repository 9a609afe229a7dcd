/*
 * Checks a purchase and a failed purchase in the shop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest extends Phone {
    @Test
    public void theShopSellsForMoneyAndSaysSoWhenMoneyIsShort() throws Exception {
        toGame();
        press(FIRE);
        waitForPhase(9);
        press(FIRE);
        waitForPhase(8);
        short[][] items = (short[][]) field(scene(), "itemTable");
        short[] shop = (short[]) field(scene(), "shopItems");
        int price = 0;
        for (int i = 0; i < items.length; i++) {
            // The item id at index 5 + `shop[2]` is looked up in column 0 of `itemTable`, and
            // column 1 gives its price; if none matches, the price stays 0.
            if (items[i][0] == shop[5 + shop[2]]) {
                price = items[i][1];
            }
        }
        press(SOFT_RIGHT);
        // Expects a starting balance of 240, lowered by one purchase.
        assertEquals(240 - price, get("money"));
        assertEquals(1, ((byte[]) field(scene(), "stockCounts"))[0]);

        set(scene(), "money", new Integer(price - 1));
        press(SOFT_RIGHT);
        closeMessage(95);
        assertEquals(price - 1, get("money"));
    }
}
