/*
 * Checks a card number's checksum after dropping spaces and hyphens, and rejects input that is
 * empty or has other characters.
 */
package devTools;

public class CardValidator {

    /**
     * A card number passes when its digits pass the Luhn check.
     */
    public static boolean isValidNumber(String number) {
        String digits = number.replaceAll("[ -]", "");
        if (!digits.matches("\\d+")) {
            return false;
        }
        int sum = 0;
        boolean twice = false;
        for (int i = digits.length() - 1; i >= 0; i--) {
            int d = digits.charAt(i) - '0';
            // Every second digit from the right is doubled, so 8 becomes 16 and then 7.
            if (twice) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            sum += d;
            twice = !twice;
        }
        return sum % 10 == 0;
    }
}
