package com.example.multilanguagedemo;

/**
 * Told when the app's language has been changed.
 */
public interface LanguageInterface {
    void languageChanged();
}
