// Stand-in for the wildcard rule matcher: the whole number must match, '?' is one character, '*' any run.
package matcher.wildcard;

public final class RuleMatcher {

    public static boolean matches(String number, String rule) {
        if (number == null || rule == null) {
            return false;
        }
        int n = 0;
        int r = 0;
        int starRule = -1;
        int starNumber = 0;
        while (n < number.length()) {
            if (r < rule.length() && (rule.charAt(r) == '?' || rule.charAt(r) == number.charAt(n))) {
                n++;
                r++;
            } else if (r < rule.length() && rule.charAt(r) == '*') {
                starRule = r++;
                starNumber = n;
            } else if (starRule >= 0) {
                r = starRule + 1;
                n = ++starNumber;
            } else {
                return false;
            }
        }
        while (r < rule.length() && rule.charAt(r) == '*') {
            r++;
        }
        return r == rule.length();
    }
}
