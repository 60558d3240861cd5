/*
 * Request body naming the model to switch to; model has no default.
 */
package com.ralrazo.aiwriter.data.network.dto

data class ModelSwitchRequest(
  val model: String,
)
