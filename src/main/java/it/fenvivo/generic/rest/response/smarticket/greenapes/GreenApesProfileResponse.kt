/*
 * Response that parses the profile object into a GreenApesProfile held in a private field.
 */
package it.fenvivo.generic.rest.response.smarticket.greenapes

import it.fenvivo.generic.rest.response.base.Response

import unnamed.GreenApesProfile
import unnamed.JsonField

class GreenApesProfileResponse : Response() {

    @JsonField("profile")
    private var profile: GreenApesProfile? = null

}
