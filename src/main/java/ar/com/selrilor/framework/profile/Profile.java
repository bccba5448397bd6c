/*
 * Plain mutable bean with one getter and one setter per private field, each reading or replacing
 * the field with no checks. A fresh Profile therefore has null strings and both notification flags
 * false until set. The storage test reads the email back from the stored JSON under the key email.
 * The form test expects the Facebook user id to arrive here from a login result, not from a typed
 * field.
 */
package ar.com.selrilor.framework.profile;

/**
 * The user's profile, filled by ProfileFormActivity and stored as JSON by ProfileStorage.
 */
public class Profile {

    private String firstname;
    private String lastname;
    private String email;
    private String phone;
    private String city;
    /**
     * The boolean getters use the get prefix rather than is; the form test reads them back through
     * ProfileStorage under these names.
     */
    private boolean enablePushNotifications;
    private boolean enableGeofenceNotifications;
    /**
     * Not shown as a form field; the form test expects it to carry the user_id returned by a
     * Facebook login.
     */
    private String facebookUserId;

    public String getFirstname() {
        return firstname;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public String getLastname() {
        return lastname;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public boolean getEnablePushNotifications() {
        return enablePushNotifications;
    }

    public void setEnablePushNotifications(boolean enablePushNotifications) {
        this.enablePushNotifications = enablePushNotifications;
    }

    public boolean getEnableGeofenceNotifications() {
        return enableGeofenceNotifications;
    }

    public void setEnableGeofenceNotifications(boolean enableGeofenceNotifications) {
        this.enableGeofenceNotifications = enableGeofenceNotifications;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public void setFacebookUserId(String facebookUserId) {
        this.facebookUserId = facebookUserId;
    }
}
