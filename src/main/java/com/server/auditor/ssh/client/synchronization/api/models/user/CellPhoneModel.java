/*
 * Wraps one phone number string that Gson writes under the JSON key "cellphone"; the constructor
 * and the setter both store it unchanged.
 */
package com.server.auditor.ssh.client.synchronization.api.models.user;

import com.google.gson.annotations.SerializedName;

public class CellPhoneModel {

    @SerializedName("cellphone")
    private String mCellPhone;


    public CellPhoneModel(String cellPhone) {
        mCellPhone = cellPhone;
    }

    public String getCellPhone() {
        return mCellPhone;
    }

    public void setCellPhone(String cellPhone) {
        mCellPhone = cellPhone;
    }
}
