// Stand-in for the app's servers: starts the six stand-ins on one 127.0.0.1 port, each below its own host name.
package stubs.servers

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The six stand-ins on 127.0.0.1. The app's server setting (preference "key_server_base", see
 * unnamed.ServerHosts) set to [base] sends "https://<host>/<path>" to "<base>/<host>/<path>": each
 * stand-in answers below the host name it stands in for.
 */
class StandInServers private constructor(private val server: HttpServer) {
    val network = Network.load()
    val accounts = Accounts()
    val payments = PaymentGateway()
    val transit = TransitApi(network, accounts)
    val tickets = TicketsBackend(network, payments, accounts)
    val appManager = AppManager()
    val tracking = TrackingApi()
    val geocoding = Geocoding(network)

    val base: String get() = "http://127.0.0.1:" + server.address.port
    /** The host names the stand-ins answer for. */
    val hosts = ArrayList<String>()

    init {
        mount("accounts.service.example", accounts)
        mount("tickets-backend.example", tickets)
        mount("transit-api.example", transit)
        mount("appmanager.example", appManager)
        mount("api.example", tracking)
        mount("paygw.payments.example", payments)
        mount("paygw.example", payments)
        mount("maps.googleapis.com", geocoding)
    }

    private fun mount(host: String, standIn: StandIn) {
        val mount = "/$host/"
        hosts.add(host)
        server.createContext(mount) { exchange -> serve(exchange, mount, standIn) }
    }

    fun stop() = server.stop(0)

    companion object {
        /** Starts the stand-ins on [port] of 127.0.0.1 (0: any free port). */
        fun start(port: Int = 0): StandInServers {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            val standIns = StandInServers(server)
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in").apply { isDaemon = true } }
            server.start()
            return standIns
        }
    }
}

/** Runs the stand-ins until the process is stopped: argument 1 is the port (default 8080). */
fun main(args: Array<String>) {
    val standIns = StandInServers.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stand-in servers at ${standIns.base} (set the app's preference key_server_base to it)")
    Thread.currentThread().join()
}
