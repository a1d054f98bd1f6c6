package com.lorradex.mediation;

/** The mediation context of an ad request. */
public class MediationRequest {
}
