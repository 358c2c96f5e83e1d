/*
 * Lets the user pick a route mode with a radio group and a mix of two mode check boxes, and keeps
 * the choice in routeMode and checkMode. Both fields are read from AppStorage when the fragment is
 * built. onCreateView sets the widgets from them before attaching the listeners. Each change goes
 * straight to PlannerFragment through its update methods. A remember switch saves its own flag to
 * AppStorage as it toggles, and onStop saves both modes to AppStorage only while that switch is
 * on. The host must implement OptionsListener, or onAttach throws.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioGroup
import android.widget.Switch

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

import it.fenvivo.generic.fragments.base.BaseFragment

class OptionsFragment : BaseFragment(), CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener {
    private var listener: OptionsListener? = null

    /**
     * Becomes 22 or 1 once the radio group changes; 22 checks the first way radio on creation, and
     * any other value checks the second.
     */
    private var routeMode: Int = 0
    /**
     * Kept in step with the two check boxes: 2, 4 or 6 after a user change, and onCreateView
     * resets any other stored value to 2.
     */
    private var checkMode: Int = 0

    override fun getRootLayout(): CoordinatorLayout
        {
            return view?.findViewById<CoordinatorLayout>(R.id.coordinator)!!
        }

    override fun cancelPendingWork() {

    }

    override fun getScreenName(): String {
        return "Opzioni_calcola_percorso"
    }

    override fun onRetryTask(taskTag: String, type: Int) {

    }

    /**
     * Reads storage at construction, before any view exists, so onCreateView can set the widgets
     * from these fields.
     */
    init {
        this.routeMode = AppStorage.getInstance().preferredWay
        this.checkMode = AppStorage.getInstance().preferredModes
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OptionsListener) {
            listener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // rememberOptionsSwitch does nothing here; any other compound button with this listener,
        // optionCheckBox included, recomputes checkMode from the two mode boxes.
        when (buttonView?.id) {
            R.id.rememberOptionsSwitch -> {
            }
            else -> {
                // A box left checked on its own is disabled, so at least one mode stays selected.
                // Unchecking the first box disables the second and gives 4. With both boxes
                // checked, both are enabled again and the value is 6.
                if(!view!!.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isChecked) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = false
                    checkMode = 4
                }
                else if(!view!!.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isChecked) {
                    view!!.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = false
                    checkMode = 2
                }
                else {
                    view!!.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = true
                    view!!.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = true
                    checkMode = 6
                }

                // Sent on every change, even when the new value equals the old one.
                PlannerFragment.updateCheckMode(checkMode)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_trip_options, container, false)

        // The widgets are set before the listeners are attached below, so these first states fire
        // no callbacks and send nothing to PlannerFragment.
        if(routeMode == 22) {
            v.findViewById<AppCompatRadioButton>(R.id.firstWayRadio).isChecked = true
        } else {
            v.findViewById<AppCompatRadioButton>(R.id.secondWayRadio).isChecked = true
        }

        // Each case disables a box that is checked on its own, as onCheckedChanged does, so the
        // restored state never has both boxes unchecked.
        when (checkMode) {
            2 -> {
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isChecked = true
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = false

                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isChecked = false
                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = true
            }
            4 -> {
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isChecked = false
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = true

                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isChecked = true
                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = false
            }
            6 -> {
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isChecked = true
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = true

                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isChecked = true
                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = true
            }
            else -> {
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isChecked = true
                v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).isEnabled = false

                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isChecked = false
                v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).isEnabled = true

                checkMode = 2
            }
        }

        v.findViewById<Switch>(R.id.rememberSwitch).isChecked = AppStorage.getInstance().isRememberPlannerOptions()

        v.findViewById<RadioGroup>(R.id.wayRadioGroup).setOnCheckedChangeListener(this)
        v.findViewById<AppCompatCheckBox>(R.id.firstModeCheckBox).setOnCheckedChangeListener(this)
        v.findViewById<AppCompatCheckBox>(R.id.secondModeCheckBox).setOnCheckedChangeListener(this)
        v.findViewById<AppCompatCheckBox>(R.id.optionCheckBox).setOnCheckedChangeListener(this)

        // The switch uses its own method reference, so its changes skip the mode logic and only
        // update the stored flag.
        v.findViewById<Switch>(R.id.rememberSwitch).setOnCheckedChangeListener(this::onSwitchChanged)

        return v
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        setTitleRes(R.string.title_trip_options)
    }

    override fun onStop() {
        // Reads the switch, not AppStorage, so a toggle made just before leaving still decides
        // whether the modes are saved; view!! assumes the view still exists at onStop.
        val switch = view!!.findViewById<Switch>(R.id.rememberSwitch)
        if(switch.isChecked) {
            with(AppStorage.getInstance()) {
                this.preferredModes = checkMode
                this.preferredWay = routeMode
            }
        }

        super.onStop()
    }

    override fun shouldCheckAppStatus(): Boolean? {
        return true
    }

    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int) {
        // Any checked id other than firstWayRadio, including -1 when the selection is cleared,
        // maps to 1.
        routeMode = when(checkedId) {
            R.id.firstWayRadio -> 22
            else -> 1
        }
        PlannerFragment.updateRouteMode(routeMode)
    }

    companion object {
        fun newInstance(): Fragment {
            val args = Bundle()

            val fragment = OptionsFragment()
            return fragment.withArguments(args)
        }
    }

    /**
     * Declares no methods; onAttach only checks that the host implements it, and the stored
     * listener is never called here.
     */
    interface OptionsListener


    private fun onSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        AppStorage.getInstance().setRememberPlannerOptions(isChecked)
    }
}
