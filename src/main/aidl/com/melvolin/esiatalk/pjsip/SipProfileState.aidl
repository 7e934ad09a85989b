package com.melvolin.esiatalk.pjsip;

parcelable SipProfileState;
