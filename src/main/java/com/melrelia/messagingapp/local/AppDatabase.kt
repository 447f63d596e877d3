package com.melrelia.messagingapp.local
