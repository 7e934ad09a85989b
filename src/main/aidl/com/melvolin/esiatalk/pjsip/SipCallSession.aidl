package com.melvolin.esiatalk.pjsip;

parcelable SipCallSession;
