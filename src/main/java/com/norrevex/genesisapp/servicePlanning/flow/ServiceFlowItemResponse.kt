/*
 * Parcelable result wrapper holding optional flow item data and a record count that defaults to
 * zero.
 */
package com.norrevex.genesisapp.servicePlanning.flow

import android.os.Parcelable

import kotlinx.parcelize.Parcelize

@Parcelize
class ServiceFlowItemResponse(val data: ServiceFlowItem? = null, val totalRecords: Long = 0) :
    Parcelable
