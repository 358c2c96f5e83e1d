package unnamed

/** The user's Green Apes profile, read from "profile"; the app keeps it but reads none of its fields. */
class GreenApesProfile
