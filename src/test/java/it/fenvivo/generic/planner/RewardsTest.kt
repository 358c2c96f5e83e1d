/*
 * Signs a user in and records a closed 2.6 km travel worth 26 points through the tracking API,
 * then opens MainActivity's Activities tab. A 60-point prize must have its redeem button off. A
 * 20-point prize is redeemed, and the balance falls to 6 both on screen and on the server.
 * Redeeming it again from its screen must show the server's refusal in a dialog. prize() finds a
 * reward row by title after laying the list out, and redeem() taps redeem and confirms.
 */
package it.fenvivo.generic.planner

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import it.fenvivo.generic.R
import it.fenvivo.generic.activities.MainActivity
import it.fenvivo.generic.rest.response.accounts.TokenResponse
import it.fenvivo.generic.views.SmartRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import unnamed.AppStorage
import unnamed.LoginRequest
import unnamed.standins.context
import unnamed.standins.http
import unnamed.standins.run
import unnamed.standins.standIns

/**
 * Redeeming a prize (job J2) from the Activities tab of MainActivity: with enough points from a closed travel record
 * the balance goes down and MainActivity.onRewardRedeemed shows the answer; with too few the code's own refusals
 * show (the prize's button off, the server's message).
 */
@RunWith(RobolectricTestRunner::class)
class RewardsTest {
    private val tracking = "https://api.example/api/v1/tracking/"

    /** A travel record of this device, 2.6 km long and closed: 26 points (the test's own calls to the stand-in). */
    private fun travelled() {
        // The record's id (TR followed by digits) is read from the create response and used by the
        // next two calls.
        val id = Regex("\"id\":\"(TR\\d+)\"").find(http("POST", "${tracking}travel_record/", "{}").second)!!.groupValues[1]
        // Two positions ten minutes apart at the same latitude, east of each other, followed by
        // end. This is the record the doc comment counts as 2.6 km and 26 points.
        http("POST", "${tracking}travel_record/$id/register_position/",
            """[{"collected": "2030-01-07T08:00:00", "point": "39.2166,9.1078"}, {"collected": "2030-01-07T08:10:00", "point": "39.2166,9.1380"}]""")
        http("POST", "${tracking}travel_record/$id/end/", "{}")
    }

    /**
     * Reads the balance from the wallet; !! fails the test if the response has no points field.
     */
    private fun points() = Regex("\"points\":(\\d+)").find(http("GET", "${tracking}wallets/me/").second)!!.groupValues[1].toInt()

    private fun MainActivity.prize(title: String): View {
        findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemActivities
        settle(100)
        val list = findViewById<SmartRecyclerView>(R.id.rewardsList).recyclerView
        // Read as (itemCount ?: 0) > 0, because the elvis operator binds tighter than the
        // comparison; no adapter counts as zero.
        settleUntil { list.adapter?.itemCount ?: 0 > 0 }
        // measure(0, 0) is unspecified on both sides. The 1080 × 3000 layout binds the rows, and
        // single() fails if the title is missing or repeated.
        list.measure(0, 0); list.layout(0, 0, 1080, 3000)
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
            .single { it.findViewById<TextView>(R.id.title).text == title }
    }

    private fun redeem(main: MainActivity) {
        // The redeem button asks for confirmation, which the dialog's positive button gives.
        main.findViewById<View>(R.id.redeemButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle(300)
    }

    @Test
    fun aPrizeIsRedeemedWithEnoughPointsAndRefusedWithTooFew() {
        standIns()
        AppStorage.getInstance().apply {
            setOnboardingSeen(true)
            saveToken(run<TokenResponse>(LoginRequest("anna.rossi@example.org", "tramonto-42", context)))
        }
        travelled()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.prize("Biglietto 90 minuti").performClick() // 60 points
        settle(100)
        // 26 points are fewer than 60, so the button must be disabled.
        assertFalse(main.findViewById<View>(R.id.redeemButton).isEnabled)
        main.onBackPressed()
        settle(100)

        main.prize("Caffè al Bar del Poetto").performClick() // 20 points
        settle(100)
        redeem(main)
        settleUntil { main.findViewById<TextView>(R.id.messageText) != null }
        // 26 − 20 = 6, which is the balance shown on screen and the one held by the server.
        assertEquals("Caffè al Bar del Poetto is yours: 6 points left", main.findViewById<TextView>(R.id.messageText).text.toString())
        assertEquals(6, points())

        // firstButton on the answer screen is tapped before redeeming the same prize again.
        main.findViewById<View>(R.id.firstButton).performClick()
        settle(100)
        redeem(main) // the same prize again, from its screen
        // A ProgressDialog can be the latest dialog while the request runs, so the wait skips it
        // and ends on the answer.
        settleUntil { ShadowDialog.getLatestDialog()?.isShowing == true && ShadowDialog.getLatestDialog() !is android.app.ProgressDialog }
        // 6 is below the prize's 20, so the server refuses and its message is shown.
        assertEquals("Caffè al Bar del Poetto needs 20 points, you have 6",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }
}
