package com.melvolin.esiatalk.data.xmpp.form;

import java.util.NoSuchElementException;

public enum DataFormType {
    cancel, form, result, submit;

    /**
     * Returns the enumerated value with the specified name.
     *
     * @param name the enum to be returned
     * @return the DataFormType with the specified name
     * @throws NoSuchElementException if there's not enum with the specified
     *                                name, or not specified at all
     */
    public static DataFormType fromString(String name) throws NoSuchElementException {
        // valueOf(null) would throw NullPointerException, so null is mapped to the same exception
        // as unknown names.
        if (name == null) {
            throw new NoSuchElementException();
        }
        try {
            // Matching is case-sensitive: "Form" fails, "form" succeeds.
            return valueOf(name);
        } catch (IllegalArgumentException e) {
            throw new NoSuchElementException();
        }
    }
}
