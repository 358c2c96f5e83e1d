/*
 * Runs the app's main screen, where a bottom bar picks a root fragment, a side drawer starts other
 * activities, and fragment listener callbacks push detail screens into the container returned by
 * getFragmentLayoutId. Callers pass replaceFragment a back-stack flag and optional entry name: tab
 * roots and pop-back dialogs go in with false, and drill-down screens go in with true. Switching
 * tabs first empties the whole back stack, so each tab starts from one root fragment. The drawer
 * indicator is shown only while that stack is empty. Results from the account, ticket and planner
 * activities return through onActivityResult, keyed by the two companion request codes, to refresh
 * the drawer header or to reset the tickets tab.
 */
package it.fenvivo.generic.activities

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView

import it.fenvivo.generic.R
import it.fenvivo.generic.activities.base.BaseActivity
import it.fenvivo.generic.fragments.HomeFragment
import it.fenvivo.generic.fragments.RouteSearchFragment
import it.fenvivo.generic.fragments.SavedStopsFragment
import it.fenvivo.generic.fragments.TripDetailFragment
import it.fenvivo.generic.model.infomobile.Agency
import it.fenvivo.generic.model.infomobile.Stop
import it.fenvivo.generic.model.planner.SearchResult

import org.greenrobot.eventbus.EventBus

import unnamed.AgencyListFragment
import unnamed.AgencySelectionListener
import unnamed.Analytics
import unnamed.AppHelper
import unnamed.AppStorage
import unnamed.InfoDialogFragment
import unnamed.Logger
import unnamed.MapPayload
import unnamed.MessageDialogFragment
import unnamed.Notifier
import unnamed.Purchase
import unnamed.PurchasesFragment
import unnamed.RegistrationListFragment
import unnamed.Reward
import unnamed.RewardFragment
import unnamed.RewardsFragment
import unnamed.Route
import unnamed.RouteFragment
import unnamed.SearchTicketsFragment
import unnamed.Shop
import unnamed.ShopDetailsFragment
import unnamed.StopTime2
import unnamed.StopTime3
import unnamed.StopTimesFragment
import unnamed.Ticket
import unnamed.TripResultFragment
import unnamed.TripResultSearchFragment
import unnamed.Vendor
import unnamed.VendorTicketsFragment

/**
 * Implements the listener interfaces of the hosted fragments and dialogs, so each of them calls
 * back into this activity; most callbacks only choose the next fragment and the back-stack entry
 * name it is pushed under.
 */
class MainActivity : BaseActivity(), HomeFragment.HomeFragmentListener,
    NavigationView.OnNavigationItemSelectedListener,
    RouteFragment.OnRouteFragmentInteractionListener, MessageDialogFragment.MessageDialogListener,
    PurchasesFragment.OnPurchasesInteractionListener, AgencySelectionListener,
    TripDetailFragment.TripDetailListener, SavedStopsFragment.StopChangeListener,
    it.fenvivo.generic.fragments.PurchasesFragment.PurchaseClickListener, InfoDialogFragment.DialogActionListener,
    TripResultFragment.TripResultListener, RouteSearchFragment.Listener,
    TripResultSearchFragment.Listener, RewardsFragment.Listener, RewardFragment.RewardListener,
    RegistrationListFragment.SessionsFragmentListener, ShopDetailsFragment.ShopDetailsListener,
    SearchTicketsFragment.Listener, VendorTicketsFragment.VendorTicketsListener,
    StopTimesFragment.Listener {

    /**
     * Assigned in setupDrawer during onCreate and null before then, which is why every use checks
     * it first.
     */
    private var drawerToggle: ActionBarDrawerToggle? = null

    override fun shouldShowHomeButton(): Boolean = true

    /**
     * Kept in a field and registered on the bottom bar in onCreate; every tap is forwarded to
     * onBottomNavItemSelected.
     */
    private val bottomNavListener =
        BottomNavigationView.OnNavigationItemSelectedListener { item -> onBottomNavItemSelected(item) }


    /**
     * Always returns true, so the bottom bar marks the tapped item as selected, even when the
     * switch is skipped because the activity is stopped.
     */
    private fun onBottomNavItemSelected(item: MenuItem): Boolean {
        // Below STARTED the saved state may already be written, and fragment transactions could
        // then throw, so the tap is ignored.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            return true

        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, so screens pushed from the
        // previous tab are dropped before the new root replaces the container.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        when (item.itemId) {
            R.id.itemActivities -> {
                Logger.log(TAG, "Activities item selected!")
                replaceFragment(RewardsFragment.newInstance(), false)
            }
            R.id.itemHome -> {
                Logger.log(TAG, "Home item selected!")
                replaceFragment(HomeFragment.createInstance(), false)
            }
            R.id.itemLines -> {
                Logger.log(TAG, "Lines item selected!")
                // With a single vendor the route list opens straight away; otherwise the agency
                // list comes first, and picking an agency leads to onAgencySelected.
                val fragment =
                    if (AppStorage.getInstance().isSingleVendor) RouteFragment.newInstance() else AgencyListFragment.newInstance()
                replaceFragment(fragment!!, false)
            }
            R.id.itemTickets -> {
                Logger.log(TAG, "Tickets item selected!")
                replaceFragment(PurchasesFragment.newInstance(), false)
            }
        }
        return true
    }

    /**
     * Tapping the tab that is already selected returns to its root fragment by emptying the back
     * stack, instead of creating the root again.
     */
    private fun onBottomNavItemReselected(item: MenuItem) {
        if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun onHeaderClick(view: View?) {
        openAccountOrLogin()
    }

    /**
     * With 0 back-stack entries the hamburger indicator opens the drawer; with 1 or more the
     * toggle falls back to the toolbar's up indicator, so the home button goes back instead.
     */
    private fun updateDrawerIndicator(active: Boolean = true) {

        val backstackCount = supportFragmentManager.backStackEntryCount

        if (drawerToggle != null)
            drawerToggle!!.setDrawerIndicatorEnabled(backstackCount == 0)
    }

    /**
     * Maps a screen id sent by the home fragment to a tab. Setting selectedItemId fires
     * bottomNavListener, which clears the stack and installs that tab's root; an unknown id only
     * clears the stack.
     */
    override fun onScreenRequested(screenId: String) {
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        when (screenId) {
            "routes" -> findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId =
                R.id.itemLines
            "product_list" -> {
                // The tickets tab installs PurchasesFragment first; the product screen is then
                // pushed over it under the name "PurchasesFragment", the entry that
                // onActivityResult pops back to.
                findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId =
                    R.id.itemTickets
                val storage = AppStorage.getInstance()
                if (storage.isShowProductsList)
                    replaceFragment(TripResultFragment.newInstance(), true, "PurchasesFragment")
                else
                    replaceFragment(RouteSearchFragment.newInstance(), true, "PurchasesFragment")
            }
            "my_tickets" -> findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId =
                R.id.itemTickets
            "activities" -> {
                val storage = AppStorage.getInstance()
                // The activities tab is only reachable when showFourthTab is set, matching the
                // visibility onCreate gives the bottom bar item.
                if (storage.showFourthTab)
                    findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId =
                        R.id.itemActivities
            }
        }
    }

    override fun onTrackerRequested() {
        showTrackerHomeDialog()
    }

    override fun onOkClicked(tag: String) {
        // The "tag.pop_back" message closes with the screen it reports on.
        if (tag == "tag.pop_back")
            onBackPressed()
    }

    override fun onSecondButton(tag: String, bundle: Bundle?) {
    }

    /**
     * Pushed under RewardsFragment.TAG, the same entry name that onAddRequested uses.
     */
    override fun onRewardSelected(reward: Reward) {
        replaceFragment(RewardFragment.newInstance(reward), true, RewardsFragment.TAG)
    }

    override fun onCancel() {
        replaceFragment(SearchTicketsFragment.newInstance(), true, "SearchTicketsFragment")
    }

    /**
     * An app-supplied context callback, when set, replaces the default mail flow entirely.
     */
    private fun sendFeedbackEmail() {
        val function = AppHelper.contextCallback
        if (function != null) {
            function(this)
        } else {
            try {
                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the address
                // comes from R.string.email and the subject from the store app name.
                val email = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.email), null)).apply {
                    putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name_store))
                }
                startActivity(Intent.createChooser(email, "Invia con..."))
            } catch (exception: ActivityNotFoundException) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * Both branches use REQUEST_CODE_ACCOUNT_DETAILS, so onActivityResult refreshes the header
     * after either account management or login returns.
     */
    private fun openAccountOrLogin() {
        val storage = AppStorage.getInstance()
        val hasToken = storage.hasToken()
        if (hasToken)
            AccountManagementActivity.startForResult(this, REQUEST_CODE_ACCOUNT_DETAILS)
        else
            LoginActivity.startLoginForResult(this, true, REQUEST_CODE_ACCOUNT_DETAILS)
    }

    private fun openTicketShops() {
        startActivity(Intent(this, TicketShopsActivity::class.java))
    }

    /**
     * The nullable-stop variant forwards with no stop time, so it always opens the stop's list of
     * times.
     */
    override fun onStopSelected(stop: Stop?) = onStopSelected(stop!!, null)

    /**
     * With a stop time the trip detail opens directly; without one the times for the stop are
     * listed first.
     */
    override fun onStopSelected(stop: Stop, stopTime: StopTime2?) {
        if (stopTime != null)
            replaceFragment(TripDetailFragment.newFromStopTime(stopTime), true, "StopsFragment")
        else
            replaceFragment(StopTimesFragment.newInstance(stop), true, "StopsFragment")
    }

    private fun openReserveStop() {
        startActivity(Intent(this, ReserveStopActivity::class.java))
    }

    /**
     * Tries the store app's market scheme first; if no activity handles it, the same package's
     * store web page is opened instead.
     */
    private fun rateApp() {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (ex: android.content.ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }

    }

    fun onStopTimeAndRouteChosen(stopTime: StopTime3, route: Route, stop: Stop, date: String?) {
        replaceFragment(TripDetailFragment.newFromSimpleStopTime(route, stopTime, stop, date), true, null)
    }

    /**
     * Header view 0 is the drawer header. It shows the stored user's name, or the login title when
     * no user is stored.
     */
    private fun updateHeaderUserName() {
        val storage = AppStorage.getInstance()
        val user = storage.user
        if (user != null)
            findViewById<NavigationView>(R.id.navigationView)
                .getHeaderView(0)
                .findViewById<AppCompatTextView>(R.id.userName).text =
                user.name
        else
            findViewById<NavigationView>(R.id.navigationView)
                .getHeaderView(0)
                .findViewById<AppCompatTextView>(R.id.userName)
                .setText(R.string.title_login)
    }

    /**
     * The drawer layout is passed in as a plain View, and MainActivityDrawerToggle casts it to
     * DrawerLayout. Registering the toggle as a drawer listener lets it follow the drawer as it
     * slides.
     */
    private fun setupDrawer() {
        drawerToggle = MainActivityDrawerToggle(this, findViewById<View>(R.id.drawerLayout))
        drawerToggle!!.setDrawerIndicatorEnabled(true)
        findViewById<DrawerLayout>(R.id.drawerLayout).addDrawerListener(drawerToggle!!)
    }

    private fun shareApp() {
        try {
            val shareBody = getString(R.string.share_body, getString(R.string.app_name_store), getString(R.string.app_site))
            val share = Intent(Intent.ACTION_SEND)
            share.type = "text/plain"
            share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_template_subject, getString(R.string.app_name_store)))
            share.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(share, getString(R.string.share_dialog_title)))
        } catch (exception: ActivityNotFoundException) {
            exception.printStackTrace()
        }

    }

    override fun onCartClicked() {
        replaceFragment(RouteSearchFragment.newInstance(), true, "ProductsFragment")
    }

    /**
     * Makes the same choice as the "product_list" case in onScreenRequested: the product list when
     * isShowProductsList is set, and route search otherwise.
     */
    override fun onRetry() {
        val storage = AppStorage.getInstance()
        if (storage.isShowProductsList)
            replaceFragment(TripResultFragment.newInstance(), true, "PurchasesFragment")
        else
            replaceFragment(RouteSearchFragment.newInstance(), true, "PurchasesFragment")
    }

    /**
     * Not added to the back stack; its "tag.pop_back" tag makes onOkClicked go back once the user
     * confirms.
     */
    override fun showPopBackMessage(message: String) {
        val dialog = MessageDialogFragment.newInstance("tag.pop_back", message)
        replaceFragment(dialog, false)
    }

    override fun onBuyTickets() {
        LoginActivity.start(this, true, false)
    }

    /**
     * Unlike showPopBackMessage, this dialog is put on the back stack under "RewardFragment".
     */
    override fun onRewardRedeemed(message: String, rewardImageUrl: String) {
        val dialog = MessageDialogFragment.newInstance("tag.pop_back", message, imageUrl = rewardImageUrl)
        replaceFragment(dialog, true, "RewardFragment")
    }

    /**
     * A safe cast, so the method returns null when the view is missing or is not a Toolbar.
     */
    override fun getToolbar(): Toolbar?
        = findViewById<View>(R.id.my_toolbar) as? Toolbar

    override fun onRouteSelected(route: Route?, headsign: String) {
        replaceFragment(TripDetailFragment.newFromHeadsign(route!!, headsign), true, "RoutesFragment")
    }

    override fun onStopChanged(stop: Stop?) {
        replaceFragment(StopTimesFragment.newInstance(stop!!), true, "TripsFragment")
    }

    override fun getFragmentLayoutId(): Int {
        return R.id.container
    }

    override fun onVendorChosenForTicket(vendor: Vendor) {
        replaceFragment(VendorTicketsFragment.newInstance(vendor), true, "SelectVendorForTicketFragment")
    }

    override fun onShareTrip(agencyId: Int, agencyName: String, routeId: String, routeName: String,
                                 directionId: Int, headsign: String, lat: Double?, lng: Double?) {
        replaceFragment(TripResultSearchFragment.newInstance(agencyId, agencyName, routeId, routeName, directionId, headsign, lat, lng), true, null)
    }

    override fun onStopTimeChosen(stopTime: StopTime2, date: String?) {
        replaceFragment(TripDetailFragment.newFromStopTime(stopTime, date), true, null)
    }

    override fun onPurchaseClicked(purchase: Purchase) {
        TicketActivity.startForPurchase(purchase, this, 540)
    }

    override fun onStopOpened(stop: Stop, route: Route, nextStopId: String?, lastStopId: String?) {
        replaceFragment(StopTimesFragment.newInstance(stop), true, "TripsFragment")
    }

    /**
     * Both product callbacks use REQUEST_CODE_RETRY_PURCHASE, so a successful purchase brings the
     * user back to the tickets tab.
     */
    override fun onProductClicked(product: Ticket) {
        TicketActivity.startForProduct(product, this, REQUEST_CODE_RETRY_PURCHASE)
    }

    override fun onProductSelected(product: Ticket) {
        TicketActivity.startForProduct(product, this, REQUEST_CODE_RETRY_PURCHASE)
    }

    override fun onAgencySelected(agency: Agency) {
        replaceFragment(RouteFragment.newInstance(agency), true, "VendorsFragment")
    }

    override fun onDateChosen(route: Route, headsign: String, serviceDate: String) {
        replaceFragment(TripDetailFragment.newFromHeadsign(Route(route), headsign, serviceDate), true, null)
    }

    /**
     * The planner also starts with the retry-purchase code, so an OK result from it resets the
     * tickets tab in the same way.
     */
    override fun onSearchResultSelected(destination: SearchResult?) {
        val intent = PlannerActivity.createIntent(this, destination!!)
        startActivityForResult(intent, REQUEST_CODE_RETRY_PURCHASE)
    }

    override fun onShopClicked(shop: Shop?) {
        replaceFragment(ShopDetailsFragment.newInstance(shop!!), true, "HomeFragment")
    }

    /**
     * The account code refreshes the header. For the retry-purchase code, only RESULT_OK acts. If
     * the tickets tab is already selected, everything down to and including the
     * "PurchasesFragment" entry is popped and a fresh root is installed. Otherwise selecting the
     * tab makes bottomNavListener do the reset. Other codes are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_ACCOUNT_DETAILS -> {
                updateHeaderUserName()
                val greenApesIntegrationItem = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.greenApesIntegrationItem)
                if (greenApesIntegrationItem != null) {
                    val storage = AppStorage.getInstance()
                    // The integration entry is currently always hidden
                    greenApesIntegrationItem.isVisible = !storage.hasToken() && false
                }
            }
            REQUEST_CODE_RETRY_PURCHASE -> {
                if (resultCode == Activity.RESULT_OK) {
                    if (findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId == R.id.itemTickets) {
                        supportFragmentManager.popBackStack("PurchasesFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                        replaceFragment(PurchasesFragment.newInstance(), false)
                    } else {
                        findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = R.id.itemTickets
                    }
                }
            }
        }
    }

    /**
     * Back first closes an open drawer; only when the drawer is closed does it pop a fragment or
     * finish the activity.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(findViewById<NavigationView>(R.id.navigationView)))
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
        else
            super.onBackPressed()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Pass any configuration change to the drawer toggles
        if (drawerToggle != null)
            // Lets the toggle adjust its indicator after a change such as rotation.
            drawerToggle!!.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Reads selectableItemBackground from the current theme for the drawer item background;
        // the TypedArray is recycled as soon as the drawable is read.
        val attrs = intArrayOf(android.R.attr.selectableItemBackground)
        val ta = obtainStyledAttributes(attrs)
        val drawableFromTheme = ta.getDrawable(0)
        ta.recycle()
        // A null tint list keeps the menu icons in their own colors.
        findViewById<NavigationView>(R.id.navigationView).itemIconTintList = null
        findViewById<NavigationView>(R.id.navigationView).itemBackground = drawableFromTheme
        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener(this)
        // Reserve and planner entries are hidden and buy is shown, whatever is stored. Their
        // handlers in onNavigationItemSelected can only run while the item is visible.
        val reserveItem = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.reserveItem)
        reserveItem?.isVisible = false

        val buyItem = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.buyItem)
        if (buyItem != null)
            buyItem.isVisible = true

        val itemPlanner = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.itemPlanner)
        if (itemPlanner != null)
            itemPlanner.isVisible = false

        val greenApesIntegrationItem = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.greenApesIntegrationItem)
        if (greenApesIntegrationItem != null) {
            val storage = AppStorage.getInstance()
            // The integration entry is currently always hidden
            greenApesIntegrationItem.isVisible = !storage.hasToken() && false
        }

        updateHeaderUserName()
        // The toggle has to exist before onPostCreate, whose syncState call would otherwise be
        // skipped.
        setupDrawer()

        // The activities tab is shown only when showFourthTab is set.
        val activitiesItem = findViewById<BottomNavigationView>(R.id.bottomBar).menu.findItem(R.id.itemActivities)
        if (activitiesItem != null) {
            val storage = AppStorage.getInstance()
            activitiesItem.isVisible = storage.showFourthTab
        }

        findViewById<BottomNavigationView>(R.id.bottomBar).setOnNavigationItemSelectedListener(bottomNavListener)
        findViewById<BottomNavigationView>(R.id.bottomBar).setOnNavigationItemReselectedListener { item -> onBottomNavItemReselected(item) }

        findViewById<NavigationView>(R.id.navigationView).getHeaderView(0).findViewById<AppCompatImageView>(R.id.headerImage).setOnClickListener { view -> onHeaderClick(view) }
        val textVersion = findViewById<AppCompatTextView>(R.id.textVersion)
        textVersion.text = "v. " + Analytics.getAppVersion(this)

        // The first root is installed directly, without going through the bottom bar listener and
        // without a back-stack entry.
        replaceFragment(HomeFragment.createInstance(), false)
    }

    /**
     * Returns true for every item, so the tapped drawer entry shows as selected; ids not listed
     * fall into the empty else branch and do nothing.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.greenApesIntegrationItem -> GreenApesIntegrationActivity.start(this)
            R.id.buyItem -> openTicketShops()
            R.id.itemTos -> Analytics.open(this)
            R.id.itemHelp -> Analytics.open(this)
            R.id.itemFeedback -> sendFeedbackEmail()
            R.id.itemRate -> rateApp()
            R.id.itemShare -> shareApp()
            R.id.itemWebsite -> startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_site))))
            R.id.myAccount -> openAccountOrLogin()
            R.id.reserveItem -> openReserveStop()
            R.id.itemCredits -> startActivity(Intent(this, Credits1Activity::class.java))
            R.id.itemPlanner -> startActivity(PlannerActivity.createDefaultIntent(this))
            R.id.itemNews -> AppHelper.openNews(this)
            R.id.itemPrivacy -> AppHelper.openPrivacy(this)
            R.id.itemGitHub -> AppHelper.openGitHub(this)
            else -> {
            }
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toggle consumes the home button only while its drawer indicator is enabled, opening
        // or closing the drawer; any other item, or home with the indicator off, goes to the
        // superclass.
        return if (drawerToggle != null && drawerToggle!!.onOptionsItemSelected(item)) {
            true
        } else super.onOptionsItemSelected(item)

    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (drawerToggle != null)
            // Matches the indicator to the drawer's restored open or closed state.
            drawerToggle!!.syncState()
    }

    override fun onPostResume() {
        super.onPostResume()
        // The back stack can change while the activity is paused, so the indicator is recomputed
        // once it is visible again.
        updateDrawerIndicator()
    }

    override fun onRemoteMessage(event: MapPayload) {
        super.onRemoteMessage(event)
        // Removes the sticky payload so it is handled once, and shows it in an info dialog.
        EventBus.getDefault().removeStickyEvent(event)
        val dialog = InfoDialogFragment.newInstance(event.data)
        dialog.show(supportFragmentManager, null)
    }

    override fun onResume() {
        super.onResume()
        // Another activity may have logged in or out, so the header name is reloaded on every
        // resume.
        updateHeaderUserName()
        val greenApesIntegrationItem = findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.greenApesIntegrationItem)
        if (greenApesIntegrationItem != null) {
            val storage = AppStorage.getInstance()
            // The integration entry is currently always hidden
            greenApesIntegrationItem.isVisible = !storage.hasToken() && false
        }
    }

    override fun onStart() {
        super.onStart()

        // Asks Notifier to check whether the app is stale only when its last check is no longer
        // fresh.
        if (!Notifier.requireInstance().isCheckFresh) {
            Notifier.requireInstance().checkAppIfStale()
        }
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCloseRequested() {
        LoginActivity.start(this, true, false)
    }

    override fun onResumeFragments() {
        super.onResumeFragments()
        // Recomputes the indicator after resumed fragments may have changed the back stack.
        updateDrawerIndicator()
    }

    override fun onAddRequested() {
        // Pushed under RewardsFragment.TAG, like the reward detail screen.
        replaceFragment(RegistrationListFragment.newInstance(), true, RewardsFragment.TAG)
    }

    fun onStopInfoRequested(stop: Stop, lastStopId: String?) {
        replaceFragment(StopTimesFragment.newInstance(stop), true, null)
    }

    override fun onVendorSelected(vendor: Vendor) {
        replaceFragment(RouteSearchFragment.forVendor(vendor), true, "VendorTicketsFragment")
    }

    companion object {

        private val TAG = "MainActivity"
        private val REQUEST_CODE_ACCOUNT_DETAILS = 987
        private val REQUEST_CODE_RETRY_PURCHASE = 159
    }

}
