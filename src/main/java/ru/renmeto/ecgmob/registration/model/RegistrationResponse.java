package ru.renmeto.ecgmob.registration.model;

import ru.renmeto.ecgmob.api.responses.Response;

/**
 * The answer to /user/register/new: a status, and a comment when it fails.
 */
public class RegistrationResponse extends Response {
}
