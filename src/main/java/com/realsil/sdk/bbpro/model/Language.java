package com.realsil.sdk.bbpro.model;

/**
 * A prompt language: local id (0 system, 1 English, 2 Chinese, 3 French, 4 Portuguese) and the
 * string resource of its name.
 */
public class Language {
    public byte id;
    public int stringResId;

    public Language(byte id, int stringResId) {
        this.id = id;
        this.stringResId = stringResId;
    }
}
