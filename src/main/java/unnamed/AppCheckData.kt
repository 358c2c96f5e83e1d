package unnamed

/** The "data" of the app manager's app check reply; the app reads none of its fields. */
class AppCheckData
