/*
 * Wraps payment orders; a missing orders key leaves an empty list.
 */
package com.ralrazo.aiwriter.data.network.dto

data class MemberOrdersResponse(
  val orders: List<MemberOrderResponse> = emptyList(),
)
