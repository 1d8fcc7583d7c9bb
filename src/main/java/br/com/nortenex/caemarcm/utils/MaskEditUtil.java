package br.com.nortenex.caemarcm.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input masks for EditTexts. In a mask '#' stands for a digit and every other character is
 * written as is; '?' separates alternative masks, e.g. "###.###.###-##?##.###.###/####-##".
 */
public class MaskEditUtil {

    /**
     * The watcher reformats the field on every change, typed or set by code, from the digits it
     * holds. The first mask with room for all of them is used, else the last, which drops the
     * extra digits: with the CPF/CNPJ mask above, 11 digits give the CPF form and 12 the CNPJ
     * form. Literals are written up to the last digit, so "98" in "(##)#####-####" shows "(98".
     */
    public static TextWatcher mask(final EditText field, final String mask) {
        final String[] masks = mask.split("\\?");
        return new TextWatcher() {
            private boolean isUpdating;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The setText below calls this watcher again; that call is skipped.
                if (isUpdating)
                    return;
                String digits = unmask(s.toString());
                String pattern = masks[masks.length - 1];
                for (String m : masks) {
                    if (m.replaceAll("[^#]", "").length() >= digits.length()) {
                        pattern = m;
                        break;
                    }
                }
                String masked = "";
                int d = 0;
                for (int i = 0; i < pattern.length() && d < digits.length(); i++) {
                    if (pattern.charAt(i) == '#')
                        masked += digits.charAt(d++);
                    else
                        masked += pattern.charAt(i);
                }
                if (!masked.equals(s.toString())) {
                    isUpdating = true;
                    field.setText(masked);
                    field.setSelection(masked.length());
                    isUpdating = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }

    /**
     * Keeps the digits only, so it also cleans numbers written in other forms, such as the phones
     * the server sends: "(98) 3214-5678" gives "9832145678".
     */
    public static String unmask(String s) {
        return s.replaceAll("[^0-9]", "");
    }
}
