/*
 * Holds one profile record as plain fields, with a getter and a setter for each and no validation
 * or conversion anywhere. Age, sex and the event and time values are kept as Strings exactly as
 * given. Both ids and the battery and urine levels are ints.
 */
package kr.co.ralnodor.ble;

public class Profile {
    /**
     * Neither id is generated here; both stay 0 unless a constructor argument or a setter supplies
     * them.
     */
    private int id;
    private int serverId;
    private String clientUuid;
    private String nickname;
    private String age;
    private String sex;
    private String deviceSn;
    /**
     * The saved-event, temp-event and transfer-time strings are stored without parsing, so their
     * format is whatever the writer used.
     */
    private String lastSavedEvent;
    private String lastTempEvent;
    private String lastTransTime;
    /**
     * The int levels have no range check, and any int passed in is stored as given.
     */
    private int lastBatteryLevel;
    private int lastUrineShowLevel;
    private String createdAt;

    /**
     * Leaves every int at 0 and every String at null until the setters fill them.
     */
    public Profile() {
    }

    /**
     * Arguments follow field order, with lastTransTime after lastTempEvent and before the two int
     * levels, which differs from the getter order; swapping two neighbouring String arguments
     * still compiles, so callers must match this signature exactly.
     */
    public Profile(int id, int serverId, String clientUuid, String nickname, String age,
                   String sex, String deviceSn, String lastSavedEvent, String lastTempEvent,
                   String lastTransTime, int lastBatteryLevel, int lastUrineShowLevel, String createdAt) {
        this.id = id;
        this.serverId = serverId;
        this.clientUuid = clientUuid;
        this.nickname = nickname;
        this.age = age;
        this.sex = sex;
        this.deviceSn = deviceSn;
        this.lastSavedEvent = lastSavedEvent;
        this.lastTempEvent = lastTempEvent;
        this.lastTransTime = lastTransTime;
        this.lastBatteryLevel = lastBatteryLevel;
        this.lastUrineShowLevel = lastUrineShowLevel;
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    public String getLastSavedEvent() {
        return lastSavedEvent;
    }

    public void setLastSavedEvent(String lastSavedEvent) {
        this.lastSavedEvent = lastSavedEvent;
    }

    public String getLastTempEvent() {
        return lastTempEvent;
    }

    public void setLastTempEvent(String lastTempEvent) {
        this.lastTempEvent = lastTempEvent;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getLastTransTime() {
        return lastTransTime;
    }

    public void setLastTransTime(String lastTransTime) {
        this.lastTransTime = lastTransTime;
    }

    public int getLastBatteryLevel() {
        return lastBatteryLevel;
    }

    public void setLastBatteryLevel(int lastBatteryLevel) {
        this.lastBatteryLevel = lastBatteryLevel;
    }

    public int getLastUrineShowLevel() {
        return lastUrineShowLevel;
    }

    public void setLastUrineShowLevel(int lastUrineShowLevel) {
        this.lastUrineShowLevel = lastUrineShowLevel;
    }
}
