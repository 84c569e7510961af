package com.pribevex.mguard;

/**
 * A contact that a button calls.
 */
class Contact {

    private final String number;

    Contact(String number) {
        this.number = number;
    }

    String getNumber() {
        return number;
    }
}
