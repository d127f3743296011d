/*
 * Mutable set of key generation parameters, read by Keygen through the IKeygenOptions getters.
 * Each setter stores its argument as given with no check, so the ranges and meaning of key type,
 * encoding, bits and rounds are left to whoever reads these values. Unset fields default to 0,
 * empty strings and false.
 */
package com.valmenex.termius.libtermius.wrappers.options;

import com.valmenex.termius.libtermius.Keygen;

public class KeygenOptions implements Keygen.IKeygenOptions {

    @Override
    public int getBits() {
        return mBits;
    }

    @Override
    public String getComment() {
        return mComment;
    }

    @Override
    public String getCurve() {
        return mCurve;
    }

    @Override
    public int getEncoding() {
        return mEncoding;
    }

    /**
     * False unless setIncludePublicKey(true) has been called.
     */
    @Override
    public boolean getIncludePublicKey() {
        return mIsIncludePublicKey;
    }

    @Override
    public int getKeyType() {
        return mKeyType;
    }

    @Override
    public String getPassword() {
        return mPassword;
    }

    @Override
    public int getRounds() {
        return mRounds;
    }


    private int mKeyType = 0;
    private int mEncoding = 0;
    private int mBits = 0;
    private int mRounds = 0;
    private String mCurve = "";
    private String mPassword = "";
    private String mComment = "";
    private boolean mIsIncludePublicKey = false;

    public KeygenOptions() {

    }

    public void setBits(int bits) {
        mBits = bits;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    public void setCurve(String curve) {
        mCurve = curve;
    }

    public void setEncoding(int encoding) {
        mEncoding = encoding;
    }

    public void setIncludePublicKey(boolean includePublicKey) {
        mIsIncludePublicKey = includePublicKey;
    }

    public void setKeyType(int keyType) {
        mKeyType = keyType;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setRounds(int rounds) {
        mRounds = rounds;
    }
}
