package sdk.session

import org.json.JSONObject

/** A user session: its id, when it started and what started it. */
class UserSession(val sessionId: String, val startTime: String, val source: JSONObject?)
