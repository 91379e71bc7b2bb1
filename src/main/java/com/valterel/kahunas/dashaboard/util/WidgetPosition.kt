package com.valterel.kahunas.dashaboard.util

/**
 * Where a dashboard widget (weight, water tracker, steps) sits; DataManager stores one per widget
 * as JSON. No code reads its content yet.
 */
class WidgetPosition
