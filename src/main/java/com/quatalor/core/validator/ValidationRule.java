/*
 * Checks e-mail syntax with one fixed pattern: a local part, "@", a domain and a top-level part of
 * two or more letters.
 */
package com.quatalor.core.validator;

import java.util.regex.Pattern;

public class ValidationRule {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+'-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    public static boolean isEmailValid(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
