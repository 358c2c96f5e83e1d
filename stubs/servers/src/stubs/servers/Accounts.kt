// Stand-in for the accounts backend (https://accounts.service.example/api/v1/): sign-in, registration, password, e-mail and account removal.
package stubs.servers

import java.util.UUID

/**
 * Sign-in with users held in memory (seeded from accounts.json): a token for the right password of a
 * confirmed account, the profile of the token's user. Account calls act for the user of the bearer
 * token or, as the app sends no token, for the user last signed in on the calling device (Gs-Device-Id).
 * Mails that ask to confirm an address carry a link; opening it (GET) confirms the address.
 */
class Accounts : StandIn("api/v1/") {
    class User(var email: String, var password: String, val name: String, var confirmed: Boolean) {
        /** The address a change asked for: unconfirmed (and the account with it) until its mailed link is opened. */
        var pending: String? = null
    }

    private val users = ArrayList<User>()
    private val tokens = HashMap<String, User>()
    private val refreshTokens = HashMap<String, User>()
    private val sessions = HashMap<String, User>()
    private val codes = HashMap<String, String>()
    /** The confirmation links mailed: key to the user and the address the link confirms (a new address stays pending until then). */
    private val links = HashMap<String, Pair<User, String>>()
    /** The password reset links mailed: key to the user. */
    private val resets = HashMap<String, User>()
    /** Mail the stand-in "sent", newest last: what a user would read in their inbox. */
    val outbox = ArrayList<Pair<String, String>>()

    init {
        for (u in dataFile("accounts.json").list("users")) {
            users.add(User(u.str("email")!!, u.str("password")!!, u.str("name")!!, u.get("confirmed").asBoolean))
        }
    }

    /** The removal code last mailed to [email] (the test reads the user's inbox). */
    @Synchronized
    fun codeFor(email: String): String? = codes[email.lowercase()]

    /** The e-mail of the user signed in last on [device] (the tickets backend keeps purchases by it), or null. */
    @Synchronized
    fun emailOn(device: String): String? = sessions[device]?.takeIf { it in users }?.email

    /** Whether the user signed in last on [device] has an address not yet confirmed (the tickets backend refuses their purchases). */
    @Synchronized
    fun unverifiedOn(device: String): Boolean = sessions[device]?.takeIf { it in users }?.pending != null

    private fun user(email: String?) = users.firstOrNull { it.email.equals(email, ignoreCase = true) }

    private fun userOf(call: Call): User? {
        val authorization = call.header("authorization") ?: return sessions[call.device]?.takeIf { it in users }
        return tokens[authorization.removePrefix("Bearer ")]
    }

    /** The account's identifier is its e-mail address (what the app's delete check sends back as "email"). */
    private fun profile(u: User) = obj("identifier" to u.email, "email" to u.email, "name" to u.name)

    private fun message(text: String, status: Int = 200) = ok(obj("data" to obj("message" to text)), status)

    private fun mail(to: String, text: String): String {
        outbox.add(to to text)
        return text
    }

    /** Mails [text] to [address] with a link that confirms [address] for [u]; the answer's message is [text]. */
    private fun confirmation(call: Call, u: User, address: String, text: String): Answer {
        val key = UUID.randomUUID().toString().replace("-", "")
        links[key] = u to address
        outbox.add(address to "$text: " + call.url.substringBefore(root) + root + "accounts/email/confirm/?key=$key")
        return message(text)
    }

    @Synchronized
    override fun answer(call: Call): Answer? {
        call.match("POST", "auth/token")?.let { return token(call) }
        call.match("POST", "auth/register")?.let {
            val email = call.param("email") ?: return fail(400, "E-mail is required", "email")
            val password = call.param("password") ?: return fail(400, "Password is required", "password")
            if (!Regex("[^@\\s]+@[^@\\s]+\\.[a-z]+").matches(email)) return fail(400, "Enter a valid e-mail address", "email")
            if (user(email) != null) return fail(400, "A user with this e-mail already exists", "email")
            if (password.length < 8) return fail(400, "The password needs at least 8 characters", "password")
            val u = User(email, password, email.substringBefore('@'), false)
            users.add(u)
            val text = "Confirm the account of $email"
            confirmation(call, u, email, text)
            return ok(obj("data" to obj("message" to text, "user" to profile(u))), 201)
        }
        call.match("GET", "accounts/users/me")?.let {
            val u = userOf(call) ?: return fail(401, "Authentication credentials were not provided")
            return ok(obj("data" to profile(u)))
        }
        call.match("POST", "accounts/email/confirm-request")?.let {
            val u = user(call.param("email")) ?: return notFound("User with this e-mail")
            if (u.confirmed) return fail(400, "${u.email} is already confirmed", "email")
            return confirmation(call, u, u.email, "Confirmation link sent to ${u.email}")
        }
        call.match("GET", "accounts/email/confirm")?.let {
            val (u, address) = links.remove(call.param("key")) ?: return notFound("Confirmation link")
            if (u !in users) return notFound("User with this e-mail")
            if (!address.equals(u.email, ignoreCase = true) && user(address) != null) return fail(400, "A user with this e-mail already exists", "email")
            if (!address.equals(u.email, ignoreCase = true) && !address.equals(u.pending, ignoreCase = true)) return notFound("Confirmation link")
            u.email = address
            u.confirmed = true
            u.pending = null
            return Answer(200, "The address $address is confirmed", "text/plain; charset=utf-8")
        }
        call.match("POST", "auth/password/reset")?.let {
            val u = user(call.param("email")) ?: return fail(400, "User with this e-mail not found", "email")
            val key = UUID.randomUUID().toString().replace("-", "")
            resets[key] = u
            mail(u.email, "Reset the password of ${u.email}: " + call.url.substringBefore(root) + root + "auth/password/reset/confirm/?key=$key")
            return message("A link to reset the password was sent to ${u.email}")
        }
        call.match("GET", "auth/password/reset/confirm")?.let {
            val u = resets.remove(call.param("key"))?.takeIf { it in users } ?: return notFound("Reset link")
            u.password = UUID.randomUUID().toString().take(12)
            mail(u.email, "The new password of ${u.email}: ${u.password}")
            return Answer(200, "A new password was sent to ${u.email}", "text/plain; charset=utf-8")
        }
        call.match("POST", "auth/password/change")?.let {
            val u = userOf(call) ?: return fail(401, "Sign in first")
            if (call.param("current_password") != u.password) return fail(400, "The current password is wrong", "current_password")
            val next = call.param("new_password") ?: ""
            if (next.length < 8) return fail(400, "The password needs at least 8 characters", "new_password")
            u.password = next
            return message("Password of ${u.email} changed")
        }
        call.match("POST", "accounts/email/change-request")?.let {
            val u = userOf(call) ?: return fail(401, "Sign in first")
            val email = call.param("new_email") ?: return fail(400, "E-mail is required", "email")
            // a change to the address the account already has asks for the confirmation of the address pending again
            val pending = u.pending ?: u.email
            if (email.equals(u.email, ignoreCase = true)) return confirmation(call, u, pending, "Confirmation link sent to $pending")
            if (user(email) != null) return fail(400, "A user with this e-mail already exists", "email")
            u.pending = email
            return confirmation(call, u, email, "Confirm the change of ${u.email} to $email")
        }
        call.match("POST", "accounts/account/delete-request")?.let {
            val u = userOf(call) ?: return fail(401, "Sign in first")
            val code = (100000 + Math.floorMod(UUID.randomUUID().hashCode(), 900000)).toString()
            codes[u.email.lowercase()] = code
            mail(u.email, "Your code to remove the account: $code")
            return message("A code was sent to ${u.email}")
        }
        call.match("POST", "accounts/account/delete-confirm")?.let {
            val u = user(call.param("email")) ?: return notFound("User with this e-mail")
            val code = codes[u.email.lowercase()]
            if (code == null || code != call.param("otp")) return fail(400, "The code is wrong", "otp")
            users.remove(u)
            codes.remove(u.email.lowercase())
            tokens.values.removeAll { it === u }
            return message("The account of ${u.email} was removed")
        }
        return null
    }

    private fun token(call: Call): Answer {
        val u = when (call.param("grant_type")) {
            "password" -> user(call.param("username"))?.takeIf { it.password == call.param("password") }
                ?.also { if (!it.confirmed) return fail(401, "The account of ${it.email} is not confirmed yet", code = "EA01") }
                ?: return fail(400, "Invalid credentials given.", code = "invalid_grant")
            "refresh_token" -> refreshTokens.remove(call.param("refresh_token"))?.takeIf { it in users }
                ?: return fail(400, "Invalid refresh token.", code = "invalid_grant")
            else -> return fail(400, "Unsupported grant type.", code = "unsupported_grant_type")
        }
        val access = UUID.randomUUID().toString().replace("-", "")
        val refresh = UUID.randomUUID().toString().replace("-", "")
        tokens[access] = u
        refreshTokens[refresh] = u
        sessions[call.device] = u
        return ok(obj("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to 36000, "scope" to "read write"))
    }
}
