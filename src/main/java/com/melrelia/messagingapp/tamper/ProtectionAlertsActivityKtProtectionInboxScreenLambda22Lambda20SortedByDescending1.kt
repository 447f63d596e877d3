package com.melrelia.messagingapp.tamper
