/*
 * Captures the ArrayList of StopTime2 type so Gson can deserialize stop-time lists.
 */
package it.fenvivo.generic.fragments

import java.util.ArrayList

import unnamed.StopTime2
import com.google.gson.reflect.TypeToken

class StopTimesTypeToken : TypeToken<ArrayList<StopTime2>>()
