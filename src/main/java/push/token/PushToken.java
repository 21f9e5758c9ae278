/*
 * Wraps one push token string so that equality, hashing and the string form all depend only on
 * that token.
 */
package push.token;

import com.google.android.gms.common.internal.Objects;

public class PushToken {

    public String token;

    public PushToken(String str) {
        this.token = str;
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof PushToken)) {
            return false;
        }
        // Objects.equal counts two null tokens as equal.
        return Objects.equal(this.token, ((PushToken) obj).token);
    }

    public int hashCode() {
        return Objects.hashCode(this.token);
    }

    public String toString() {
        return Objects.toStringHelper(this)
                .add("token", this.token).toString();
    }
}
