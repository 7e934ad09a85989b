package com.melvolin.esiatalk.pjsip;

parcelable MediaState;
