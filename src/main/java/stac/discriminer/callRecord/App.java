/*
 * Compares a fixed string with the first command-line argument through strEql, which checks every
 * character position up to the shorter length instead of stopping at the first mismatch; sample
 * maps an int by range.
 */
package stac.discriminer.callRecord;

public class App {

	public static void main(String[] args) {
		strEql("mypassword", args[0]);
	}

	public static boolean strEql(String string1, String string2) {
        if (string1 == string2) {
            // The same object (equals would stop at the first difference): char equality would succeed.
            return true;
        }

        if (string1 == null || string2 == null) {
            return false;
        }

        boolean result = true;

        int l0 = string1.length();
        int l1 = string2.length();

        if (l0 != l1) {
            result = false;
        }

        int l = Math.min(l0, l1);

        for (int i = 0; i < l; i++) {
            boolean t = string1.charAt(i) == string2.charAt(i);
            result &= t;
        }

        return result;
    }
	
	/**
	 * Three ranges: 5 becomes -5, 15 becomes 25, and anything from 20 up becomes 50.
	 */
	public static int sample(int i){
		if (i < 10)
			i -=10;
		else if (i < 20)
			i +=10;
		else 
			i = 50;
		
		return i;
	}
	
}
