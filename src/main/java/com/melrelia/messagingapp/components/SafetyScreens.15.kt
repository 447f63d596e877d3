package com.melrelia.messagingapp.components
