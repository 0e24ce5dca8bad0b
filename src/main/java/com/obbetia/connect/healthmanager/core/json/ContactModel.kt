/*
 * Pairs a nullable category name with a mutable selection flag, both set by the constructor.
 */
package com.obbetia.connect.healthmanager.core.json

class ContactModel(var categoryName: String?, var isCategorySelected: Boolean)
