package com.valterel.kahunas.data.business

/** Handed to DashboardViewModel, which never calls it; it has no members. */
class UpdatePushTokenUseCase
