/*
 * A bottom sheet that collects first name, last name and a 16-character tax code for an invoice,
 * then sends an invoice request in the background. The invoice travels as JSON in the fragment
 * arguments, is parsed in onCreate, and fills the fields in onStart. A click on the request button
 * validates the input and calls submitInvoice. The task reports back through onTaskStarted and
 * onTaskFinished, which show progress and pass the reply to handleResponse.
 */
package unnamed

import it.fenvivo.generic.R
import android.content.Context
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.ContentLoadingProgressBar

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import it.fenvivo.generic.fragments.base.BaseBottomSheetDialogFragment
import it.fenvivo.generic.rest.response.base.Response
import it.fenvivo.generic.views.TicketDetailEditItemView

import java.util.concurrent.Future

class RequestInvoiceDialogFragment
    : BaseBottomSheetDialogFragment(), View.OnClickListener {
    // Set in onAttach from the host context, which must implement the listener interface.
    private var listener: OnRequestInvoiceFragmentListener? = null
    // Parsed from the arguments in onCreate; onStart and submitInvoice read it afterwards.
    private lateinit var invoice : Invoice
    // The running request, kept so that a new submission can cancel it first.
    private var pendingTask: Future<*>? = null
    
    companion object {
        val TAG = "RequestInvoiceDialogFragment"
        private const val KEY_INVOICE = "key.invoice"
        /**
         * Returns the fragment with the invoice stored as JSON under KEY_INVOICE, which onCreate
         * requires.
         */
        fun newInstance(invoice: Invoice): BottomSheetDialogFragment {
            val bundle = Bundle()
            bundle.putString(KEY_INVOICE, invoice.toJson())
            val fragment = RequestInvoiceDialogFragment()
            fragment.arguments = bundle
            return fragment
        }

    }


    // Attaching to a context that is not an OnRequestInvoiceFragmentListener throws at once.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is OnRequestInvoiceFragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnRequestInvoiceFragmentListener")
        }
    }


    // Every field is checked before returning, so all errors show together. For example, a
    // 15-character tax code gets the 16-character error, while valid names get none.
    override fun onClick(view: View?) {
       when (view?.id) {
           R.id.btnRequest -> {
               val tdeiNome = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiNome)!!
               val tdeiCognome = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiCognome)!!
               val tdeiCodiceFiscale = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiCodiceFiscale)!!
               var valid = true
               var firstName = tdeiNome.getValue().toString()
               var lastName = tdeiCognome.getValue().toString()
               var fiscalCode = tdeiCodiceFiscale.getValue().toString()

               if (firstName.isEmpty()) {
                   tdeiNome.setError(getString(R.string.first_name_cant_be_empty))
                   valid = false
               }

               if (lastName.isEmpty()) {
                   tdeiCognome.setError(getString(R.string.last_name_cant_be_empty))
                   valid = false
               }

               if (fiscalCode.isEmpty()) {
                   tdeiCodiceFiscale.setError(getString(R.string.tax_code_cant_be_empty))
                   valid = false
               } else {
                   if (fiscalCode.length != 16) {
                       tdeiCodiceFiscale.setError(getString(R.string.tax_code_must_be_16_chars))
                       valid = false
                   }
               }

               if (!valid) {
                   return
               }
               submitInvoice(firstName,lastName,fiscalCode)

           }
       }
    }

    override fun getProgressBar(): ContentLoadingProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without the invoice JSON argument the fragment has nothing to work on, so creation
        // throws.
        if (arguments != null && arguments!!.containsKey(KEY_INVOICE)) {
            val invoiceJson = requireArguments().getString(KEY_INVOICE)!!
            invoice = fromJson(invoiceJson, Invoice::class.java)
        } else {
            throw RuntimeException("Parametri mancanti!!")
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.layout_request_invoice_bs, container, false)
        // The name fields capitalise each word; the tax code field capitalises every character.
        v.findViewById<TicketDetailEditItemView>(R.id.tdeiNome).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        v.findViewById<TicketDetailEditItemView>(R.id.tdeiCognome).setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        v.findViewById<TicketDetailEditItemView>(R.id.tdeiCodiceFiscale).setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS)

        v.findViewById<AppCompatButton>(R.id.btnRequest).setOnClickListener(this)
        return v
    }

    override fun onDetach() {
        super.onDetach()
    }

    override fun clearContent() {

    }

    fun isFullScreen(): Boolean? {
        return false
    }

    override fun getCoordinatorLayout(): CoordinatorLayout {
        return requireView().findViewById(R.id.coordinator)!!
    }

    // Fields are filled from the invoice and locked when the invoice already has a value, so only
    // empty ones stay editable. A null name or tax code on the invoice throws here.
    override fun onStart() {
        super.onStart()
        val tdeiNome = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiNome)!!
        val tdeiCognome = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiCognome)!!
        val tdeiCodiceFiscale = requireView().findViewById<TicketDetailEditItemView>(R.id.tdeiCodiceFiscale)!!
        val nome = invoice.firstName!!
        tdeiNome.setValue(nome)
        tdeiNome.setValueEnaled(nome.isEmpty())

        val cognome = invoice.lastName!!
        tdeiCognome.setValue(cognome)
        tdeiCognome.setValueEnaled(cognome.isEmpty())

        val codiceFiscale = invoice.taxCode!!
        tdeiCodiceFiscale.setValue(codiceFiscale)
        tdeiCodiceFiscale.setValueEnaled(codiceFiscale.isEmpty())
    }
    
    override fun retryTask(taskTag: String, startAttempt: Int) {
    }

    // Only the listed tag is passed to handleResponse; other finished tasks are ignored.
    override fun onTaskFinished(taskTag: String, response: Response?, errorCode: Int) {
       when (taskTag) {
           "N6Ky38U" -> handleResponse(response)
       }
    }


    override fun onTaskStarted(taskTag: String) {
        when (taskTag) {
            "N6Ky38U" -> showProgress()
        }
    }

    // Checks run in this order. Success shows a confirmation and dismisses the sheet. A failure
    // with a message, or else with an error message, shows that text and keeps the sheet open. A
    // null response, or a failure with neither, falls through to onConnectionError. The finally
    // block hides progress on every path, early returns included.
    private fun handleResponse(response: Response?) {

        try {
            if (response != null) {
                if (response.isSuccess) {
                    // Showing a dialog needs an attached activity, so dialogs are skipped once the
                    // fragment is detached.
                    if (isAdded) {
                        UiHelper.showResDialog(requireActivity(), R.string.done_label, R.string.invoice_sent_ok, false)
                    }
                    dismiss()
                    return
                } else {
                    if (response.hasMessage()) {
                        if (isAdded) {
                            UiHelper.showCancelableMessageDialog(requireContext(), response.message!!, false)
                        }
                        return
                    } else if (response.hasErrorMessage()) {
                        if (isAdded) {
                            UiHelper.showCancelableMessageDialog(requireContext(), response.getErrorMessage()!!, false)
                        }
                        return
                    }
                }
            }
            onConnectionError(false)
        } finally {
            hideProgress()
        }
    }

    // Cancels any earlier request so that only one runs. The lambda passed to launch builds the
    // InvoiceRequest, and the returned Future is kept so it can be cancelled later.
    private fun submitInvoice(firstName: String,lastName: String,fiscalCode: String) {
        cancelPending()
        pendingTask = launch({
            val invoiceId = invoice.id.toString()
            // The application context is asserted non-null only when the lambda runs.
            val ctx = appContext!!
            InvoiceRequest(invoiceId, firstName, lastName, fiscalCode, ctx)

        }, false)
    }

    interface OnRequestInvoiceFragmentListener {
    }
    private fun cancelPending() {
        cancelFuture(pendingTask)
    }

}
